/*
 * Drives in-app purchases through the static Billing entry points, and directly through IabHelper,
 * with PlayBillingService installed where a test needs it. Each test makes a fresh 1024-bit RSA
 * pair, and the service signs paid purchases with its private half. The game activity verifies
 * with a key of its own, so only the IabHelper test, given the matching public key, sees a
 * purchase pass. Billing.inAppBillingResult gives 0 while a purchase runs and 1 once it has
 * failed.
 */
package com.pelnotra.jumjum;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.pelnotra.jumjum.util.IabHelper;
import com.pelnotra.jumjum.util.IabResult;
import com.pelnotra.jumjum.util.Purchase;
import com.pelnotra.tgsdklib.SdkTestSupport;
import com.zaltarix.jjfge.Billing;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.billing.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    static final String SKU = "jjfre.1000_rubies";
    KeyPair keys;
    PlayBillingService play;
    /**
     * Slots the async callbacks write into: index 0 takes the IabResult or a marker string, index
     * 1 the Purchase.
     */
    Object[] got = new Object[2];

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
    }

    static JumpJumpFlyGE start() {
        JumpJumpFlyGE game = Robolectric.buildActivity(JumpJumpFlyGE.class).setup().get();
        ShadowLooper.idleMainLooper();
        return game;
    }

    static int buy() {
        Billing.inAppBilling(SKU);
        // Runs what inAppBilling posted to the main looper, so the result read next reflects the
        // attempt.
        ShadowLooper.idleMainLooper();
        return Billing.inAppBillingResult();
    }

    /** With no billing service, and with Play answering unpaid, a purchase ends failed. */
    @Test
    public void purchaseFailsWithoutBillingOrUnpaid() {
        start();
        assertEquals(1, buy());
        PlayBillingService.install(RuntimeEnvironment.getApplication());
        start();
        assertEquals(1, buy());
    }

    /** Jobs 5, 7: a paid purchase runs (0) until its result, which the app's key does not verify (1). */
    @Test
    public void paidPurchaseIsNotVerifiedByTheApp() {
        play = PlayBillingService.install(RuntimeEnvironment.getApplication());
        play.setPaid(keys.getPrivate());
        JumpJumpFlyGE game = start();
        assertEquals(0, buy());
        // Returns the service's result intent under the game's request code; the signature from
        // the test's private key fails against the app's key, so the result goes from 0 to 1.
        game.onActivityResult(JumpJumpFlyGE.RC_REQUEST, Activity.RESULT_OK, play.result());
        assertEquals(1, Billing.inAppBillingResult());
    }

    /** IabHelper with a key pair of the test's own: signed purchase and consume pass; cancel, tamper fail. */
    @Test
    public void helperVerifiesSignatureAndConsumes() throws Exception {
        play = PlayBillingService.install(RuntimeEnvironment.getApplication());
        play.setPaid(keys.getPrivate());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        IabHelper helper = new IabHelper(act, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        helper.startSetup(r -> got[0] = r);
        ShadowLooper.idleMainLooper();
        assertTrue(((IabResult) got[0]).isSuccess());

        helper.launchPurchaseFlow(act, SKU, 7, (r, p) -> { got[0] = r; got[1] = p; }, "");
        // A request code of 8, not the 7 the flow was launched with, is not handled and returns
        // false, leaving the flow open for the call with 7.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, play.result()));
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, play.result()));
        assertTrue(((IabResult) got[0]).isSuccess());
        Purchase bought = (Purchase) got[1];
        assertEquals(SKU, bought.getSku());
        got[0] = null;
        // The callback stores the result only when it runs on the main looper, so the success
        // check below also proves where consumeAsync delivers its result.
        helper.consumeAsync(bought, (p, r) -> got[0] = Looper.myLooper() == Looper.getMainLooper() ? r : "off main");
        SdkTestSupport.await(() -> got[0] != null);
        assertTrue(((IabResult) got[0]).isSuccess());

        helper.launchPurchaseFlow(act, SKU, 7, (r, p) -> { got[0] = r; got[1] = p; }, "");
        helper.handleActivityResult(7, Activity.RESULT_CANCELED, null);
        assertTrue(got[0].toString().contains("cancelled") && got[1] == null);

        helper.launchPurchaseFlow(act, SKU, 7, (r, p) -> { got[0] = r; got[1] = p; }, "");
        Intent data = play.result();
        // Changes the SKU inside the signed purchase data but not the signature, so verification
        // must fail.
        data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace(SKU, "x"));
        helper.handleActivityResult(7, Activity.RESULT_OK, data);
        assertTrue(got[0].toString().contains("verification failed") && got[1] == null);
    }
}
