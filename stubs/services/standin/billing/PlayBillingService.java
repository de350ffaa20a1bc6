// Stand-in for Google Play's in-app billing service (the Play Store side of IInAppBillingService v3).
// Unpaid by default: billing is supported, but every buy ends as cancelled by the user and no buy
// intent is given. Only a test's own setPaid call makes it sell: then getBuyIntent answers OK with a
// BUY_INTENT, result() is what Play's purchase screen gives back (purchase data signed with the key
// Play holds for the app), and consumePurchase accepts the token of a purchase it sold.
package standin.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Set<String> soldTokens = new HashSet<>();
    private PrivateKey signingKey;
    private Intent result;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Installs a new service on the Robolectric host as Play's billing service and returns it. */
    public static PlayBillingService install(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayBillingService service = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** Makes purchases go through, signed with key (the private half of the app's key pair). */
    public synchronized void setPaid(PrivateKey key) {
        signingKey = key;
    }

    /** The result data Play's purchase screen gives back for the last buy intent (null before one). */
    public synchronized Intent result() {
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts: "subs" gives BILLING_UNAVAILABLE here, whereas Play's v3 service
        // supports subscriptions too.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        if (apiVersion < 3 || !"inapp".equals(type)) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
        } else if (signingKey == null) {
            answer.putInt("RESPONSE_CODE", USER_CANCELED);
        } else {
            String token = UUID.randomUUID().toString();
            String data;
            String signature;
            try {
                data = new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(data.getBytes("UTF-8"));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            } catch (JSONException | GeneralSecurityException | java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            soldTokens.add(token);
            result = new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return DEVELOPER_ERROR;
        return soldTokens.remove(purchaseToken) ? OK : ITEM_NOT_OWNED;
    }
}
