/*
 * Starts the game with AdServer running and PlayBillingService installed, then waits up to
 * SdkTestSupport's 20 s limit for the ad SDK to report ready. It prints the language, the ad state
 * and the billing setup log line. The server address reaches the SDK through the tgsdk.bestSite
 * system property. The finally block clears that property and stops the server even if startup
 * throws.
 */
package com.pelnotra.jumjum;

import com.pelnotra.tgsdklib.SdkTestSupport;
import com.zaltarix.jjfge.AdMobing;
import com.zaltarix.jjfge.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.adserver.AdServer;
import standin.billing.PlayBillingService;

/**
 * Starts the app under Robolectric against the ad-server and Play billing stand-ins and prints
 * what came up:
 * mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        AdServer server = AdServer.start();
        System.setProperty("tgsdk.bestSite", server.bestSite());
        PlayBillingService.install(RuntimeEnvironment.getApplication());
        try {
            Robolectric.buildActivity(JumpJumpFlyGE.class).create().start().resume();
            boolean ready = false;
            try {
                // A timeout arrives as an AssertionError from await; it is swallowed so the
                // summary still prints, with ready false.
                SdkTestSupport.await(() -> AdMobing.checkIsReady(3));
                ready = true;
            } catch (AssertionError timedOut) {
            }
            String billing = "no result";
            // Keeps the last matching log line, so a later "Problem setting up" replaces an
            // earlier "Setup finished", and the reverse.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JumpJumpFlyGE.TAG)) {
                if (item.msg.startsWith("Setup finished") || item.msg.startsWith("Problem setting up")) billing = item.msg;
            }
            System.out.println("JumpJumpFlyGE started: language " + Billing.getLanguage() + ", ad ready " + ready
                    + ", billing setup: " + billing);
        } finally {
            System.clearProperty("tgsdk.bestSite");
            server.stop();
        }
    }
}
