/*
 * End-to-end Robolectric tests of the AdMobing static API. The JumpJumpFlyGE activity is run
 * against a local AdServer. start() sets the tgsdk.bestSite property and builds the activity. A
 * show is followed by building the started TGVideoActivity by hand and firing its VideoPlayer's
 * completion or error listener through shadows. The tests expect getWatchCompleted to read 0
 * before a show ends, 1 after a completed view and 2 after a failure or when no ad is available.
 */
package com.pelnotra.jumjum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.tgsdklib.SdkTestSupport;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.player.VideoPlayer;
import com.unity3d.ads.UnityAds;
import com.zaltarix.jjfge.AdMobing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import standin.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdMobingTest {
    private AdServer server;
    private JumpJumpFlyGE game;

    @Before
    public void setUp() throws Exception {
        // SDK state is cleared before each test so readiness and watch results do not carry over
        // between tests.
        SdkTestSupport.reset();
        server = AdServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // bestSite is put back to the no-ad site used by the other tests, so the stopped server's
        // URL is not left in the property.
        System.setProperty("tgsdk.bestSite", "http://127.0.0.1:9/adx/adsense/video");
        server.stop();
    }

    private void start(String bestSite) {
        // The property is set before the activity is built so that the SDK started during setup
        // reads it.
        System.setProperty("tgsdk.bestSite", bestSite);
        game = Robolectric.buildActivity(JumpJumpFlyGE.class).setup().get();
    }

    /**
     * Depth-first search that returns the first VideoPlayer in the view tree, or null.
     */
    private static VideoPlayer findPlayer(View view) {
        if (view instanceof VideoPlayer) return (VideoPlayer) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoPlayer player = findPlayer(((ViewGroup) view).getChildAt(i));
                if (player != null) return player;
            }
        }
        return null;
    }

    /** Opens the video screen that the last show started. */
    private VideoPlayer openedPlayer() {
        // getNextStartedActivity consumes the recorded intent, so each show is matched by exactly
        // one call here.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(TGVideoActivity.class.getName(), intent.getComponent().getClassName());
        TGVideoActivity screen = Robolectric.buildActivity(TGVideoActivity.class, intent).setup().get();
        return findPlayer(screen.getWindow().getDecorView());
    }

    @Test
    public void rewardedVideoIsReadyAfterPreloadAndItsEndRewards() throws Exception {
        // the second creative's media is served slowly, so the game can ask while it downloads
        final List<String> secondMedia = Collections.synchronizedList(new ArrayList<String>());
        // Every request gets the server's normal reply. Only paths starting with /video/2 are
        // recorded and delayed by 1.5 s.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse reply = server.dispatch(request);
                if (!request.getPath().startsWith("/video/2")) return reply;
                secondMedia.add(request.getPath());
                return reply.setBodyDelay(1500, TimeUnit.MILLISECONDS);
            }
        });
        start(server.bestSite());
        // Right after start the preload has not finished, so nothing is ready. In these tests the
        // argument 3 goes with the rewarded show, and 2 with showInterstitialAd2.
        assertFalse(AdMobing.checkIsReady(3));
        SdkTestSupport.await(() -> AdMobing.checkIsReady(3));
        AdMobing.showRewardedVideoAd();
        assertEquals(0, AdMobing.getWatchCompleted());
        // The listener is fired directly; it is not given a media player, so null is passed.
        shadowOf(openedPlayer()).getOnCompletionListener().onCompletion(null);
        assertEquals(1, AdMobing.getWatchCompleted());
        // the reply's second creative is downloaded next, with no new request; asking meanwhile starts no other download
        SdkTestSupport.await(() -> secondMedia.size() == 1);
        // Three checks 400 ms apart span 1.2 s, within the 1.5 s body delay. The second creative
        // is still downloading throughout, and no other download is started.
        for (int i = 0; i < 3; i++) {
            assertFalse(AdMobing.checkIsReady(3));
            Thread.sleep(400);
        }
        SdkTestSupport.await(() -> AdMobing.checkIsReady(3));
        // The load-success track for creative 2 has been hit, matched against the server's request
        // log format.
        assertTrue(server.hits.contains("GET /track/loadSuccess?c=2 "));
        assertEquals(1, secondMedia.size());
        // Still one ad request: the second creative came from the first reply.
        assertEquals(1, server.adRequests.size());
        // its file plays, and its end card follows it
        AdMobing.showRewardedVideoAd();
        VideoPlayer player = openedPlayer();
        // The second show plays the downloaded file of creative 2.
        assertTrue(shadowOf(player).getVideoPath().endsWith("TGVideoAD_2.mp4"));
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(TGWebActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // After the second creative is shown, the SDK sends a new ad request.
        SdkTestSupport.await(() -> server.adRequests.size() == 2);
    }

    @Test
    public void noAdOrAFailedShowGivesTwo() throws Exception {
        // With no ad available, the show fails at once and sets 2.
        start("http://127.0.0.1:9/adx/adsense/video");
        AdMobing.showInterstitialAd();
        assertEquals(2, AdMobing.getWatchCompleted());

        // The SDK is reset so the second activity starts from a clean state.
        SdkTestSupport.reset();
        start(server.bestSite());
        SdkTestSupport.await(() -> AdMobing.checkIsReady(2));
        AdMobing.showInterstitialAd2();
        assertEquals(0, AdMobing.getWatchCompleted());
        // A playback error during a show counts as a failure, so the result is 2.
        shadowOf(openedPlayer()).getOnErrorListener().onError(null, 1, 0);
        assertEquals(2, AdMobing.getWatchCompleted());
    }

    @Test
    public void unityAdsCallbacksSetWatchCompleted() {
        start("http://127.0.0.1:9/adx/adsense/video");
        // COMPLETED sets 1 and ERROR sets 2. SKIPPED and the error callback that follows both
        // leave 2 unchanged.
        game.onUnityAdsFinish("p", UnityAds.FinishState.COMPLETED);
        assertEquals(1, AdMobing.getWatchCompleted());
        game.onUnityAdsFinish("p", UnityAds.FinishState.ERROR);
        assertEquals(2, AdMobing.getWatchCompleted());
        game.onUnityAdsFinish("p", UnityAds.FinishState.SKIPPED);
        game.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "m");
        assertEquals(2, AdMobing.getWatchCompleted());
    }

    @Test
    public void scenesMapToTheirIds() throws Exception {
        start("http://127.0.0.1:9/adx/adsense/video");
        ShadowLog.clear();
        // Scene numbers 1, 2 and 3 and 100 each log their own id. Rejections are reported for 1 to
        // 3 only.
        for (int n : new int[]{1, 2, 3, 100}) AdMobing.showAdScene(n);
        for (int n : new int[]{1, 2, 3}) AdMobing.reportAdRejected(n);
        List<String> logged = new ArrayList<>();
        // Only the two kinds of scene lines are kept, so other log lines under the TGSDK tag do
        // not affect the comparison.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TGSDK")) {
            if (item.msg.startsWith("showAdScene") || item.msg.startsWith("reportAdRejected")) logged.add(item.msg);
        }
        assertEquals(Arrays.asList("showAdScene cjErAIDxaOJGHAus8Kx", "showAdScene S0SgYphXmeg8MWdTUz4",
                "showAdScene LzJHSACQVDIfb40g9vI", "showAdScene Egato5dnbMzIwU8TkVG",
                "reportAdRejected cjErAIDxaOJGHAus8Kx", "reportAdRejected S0SgYphXmeg8MWdTUz4",
                "reportAdRejected LzJHSACQVDIfb40g9vI"), logged);
    }
}
