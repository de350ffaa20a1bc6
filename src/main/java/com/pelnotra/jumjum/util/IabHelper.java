/*
 * Wraps Play's in-app billing service for one app. startSetup binds to the service and keeps it in
 * the service field only once it reports v3 support. launchPurchaseFlow asks that service for a
 * buy intent and starts it, remembering the request code and listener. handleActivityResult, fed
 * the activity's result, checks the reply and Play's signature against the Base64 public key and
 * builds a Purchase. consumeAsync gives the purchase token back on a worker thread; each method
 * reads the shared service field once, since a disconnect nulls it.
 */
package com.pelnotra.jumjum.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing (version 3) through Google Play's billing service: setup, the purchase flow with
 * its signature check, and consuming a purchase.
 */
public class IabHelper {
    /**
     * Play response codes used here; other codes Play returns are passed on unchanged inside
     * IabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own result codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_DATA = -1008;

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    /**
     * Base64 of the app's X.509-encoded RSA public key, decoded anew on every verification.
     */
    private final String signatureBase64;
    private boolean debugLog;
    /** The billing service once it is connected and supports in-app billing v3; null before. */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Together with purchaseListener this marks the one pending purchase flow;
     * handleActivityResult answers only when both match.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, and bindService and getPackageName are
        // called on it.
        this.context = context.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Binds to Play's billing service and reports whether it supports in-app billing v3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package limits both the query and the binding to the Play Store app's
        // billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // No matching service means no billing here: the listener hears at once, on the caller's
        // thread, and nothing is bound.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                // A null interface is reported as billing unavailable rather than calling into it.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = connected == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : connected.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only on OK is service set, so until setup succeeds the other methods see null
                // and report billing unavailable.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    service = connected;
                    listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
                } else {
                    listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 is not available."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls then fail as not set up until onServiceConnected runs again.
                service = null;
            }
        };
        // False means no connection will come; on true the listener hears later from
        // onServiceConnected.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service could not be bound."));
        }
    }

    /**
     * Gets the buy intent for the sku and starts it for a result with requestCode; failures go to
     * the listener with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        // Read once so a disconnect midway cannot null the field between the check and the calls.
        IInAppBillingService s = service;
        IabResult failure;
        if (s == null) {
            failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
        } else {
            try {
                logDebug("Constructing buy intent for " + sku);
                Bundle buyIntentBundle = s.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                int response = responseCode(buyIntentBundle);
                PendingIntent pendingIntent = buyIntentBundle == null ? null
                        : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                    // Stored before starting the intent, so handleActivityResult can match the
                    // result whenever it arrives.
                    this.requestCode = requestCode;
                    purchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // A bundle without RESPONSE_CODE reads as OK, so an OK with no BUY_INTENT becomes
                // IABHELPER_BAD_RESPONSE; any other code is passed on as it is.
                failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Unable to buy item " + sku + ".");
            } catch (IntentSender.SendIntentException e) {
                // The flow never started, so a later activity result with this code is ignored.
                purchaseListener = null;
                failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
            } catch (RemoteException e) {
                failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow: " + e);
            }
        }
        Log.e(TAG, "Purchase flow failed: " + failure);
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Handles the result of the purchase flow started with requestCode: checks the response and
     * Play's signature over the purchase data, then reports to the purchase listener.
     * @return false when the result is not for a pending purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves a result with another code, or with no pending flow, to the
        // caller.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so a repeated result for the same code returns false instead
        // of reporting twice.
        purchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Checked first, so a cancel reports IABHELPER_USER_CANCELLED even when data is null.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else {
            int response = responseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The first failing check decides the result, in this order: result code, Play's
            // response, presence of data and signature, then the signature; e.g. RESULT_OK with
            // response 0 but no signature gives IABHELPER_MISSING_DATA without verifying.
            if (resultCode != Activity.RESULT_OK) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            } else if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_MISSING_DATA, "IAB returned null purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // Built only from data whose signature verified; bad JSON there yields
                    // IABHELPER_BAD_RESPONSE with a null purchase.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        // Runs on the thread that delivered the activity result; purchase stays null unless the
        // result is OK.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase on a background thread; the listener hears on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Created on the calling thread but bound to the main looper, so the caller needs no
        // looper of its own.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read on the worker thread; with no service the result is billing unavailable and
                // no remote call is made.
                IInAppBillingService s = service;
                IabResult result;
                try {
                    int response = s == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : s.consumePurchase(3, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                // result is assigned in two branches, so a final copy is needed for the posted
                // Runnable.
                final IabResult consumeResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /** The RESPONSE_CODE of a service answer; Play leaves it out when it is OK. */
    private int responseCode(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A null bundle also reads as OK, so callers check its contents themselves, as
        // launchPurchaseFlow does with BUY_INTENT.
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Integer and Long are both accepted; any other type, such as a String, is logged and
        // yields IABHELPER_BAD_RESPONSE.
        if (o instanceof Integer || o instanceof Long) return ((Number) o).intValue();
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /** True when signature is a valid SHA1withRSA signature of data under the app's public key. */
    private boolean verifyPurchase(String data, String signature) {
        try {
            // A key or signature that fails to decode or parse lands in the catch and reads as not
            // verified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so
            // that string must reach this check unchanged.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        // Only these debug lines depend on enableDebugLogging; errors go to Log.e regardless.
        if (debugLog) Log.d(TAG, msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
