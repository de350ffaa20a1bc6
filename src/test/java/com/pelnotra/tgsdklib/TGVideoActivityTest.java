/*
 * Tests TGVideoActivity and TGWebActivity: show places a one-creative inventory and a one-byte
 * video file in TGADConfig, marks the SDK ready and calls showVideoAD. It then builds the activity
 * from the intent Robolectric recorded. A MockWebServer answers every request with an empty 200
 * and is the tracking target whose paths assertTracked collects. Listener calls go into events as
 * name or name:argument, and private views are read by reflection through get.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.download.AdVideoDownloader;
import com.pelnotra.tgsdklib.player.VideoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The video screen and its end card, started as TGADSDK.showVideoAD starts them. */
@RunWith(RobolectricTestRunner.class)
public class TGVideoActivityTest {
    private final List<String> events = new ArrayList<>();
    private final Set<String> hits = new HashSet<>();
    private MockWebServer server;
    private Activity host;
    private File file;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TGADSDK.initialize(host, "app", "http://127.0.0.1:1/", "0", (TGADSDKListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{TGADSDKListener.class}, (p, m, a) ->
                        events.add(m.getName() + (a == null ? "" : ":" + a[0]))));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Puts a downloaded creative in place, shows it and opens the started video screen. */
    private TGVideoActivity show(boolean companion) throws Exception {
        String json = "{linear:{trackingEvents:{start:['U/start'],complete:['U/complete']},danmakuEnable:'1',"
                + "danmakuResource:['a','b'],clickThrough:'http%3A%2F%2Fcta'}" + (companion
                ? ",companion:{StaticResource:'<p>end</p>',clickThrough:'http%3A%2F%2Fland',"
                + "clickTracking:['U/webclick'],trackingEvents:{close:['U/webclose']}}" : "") + "}";
        TGADConfig.sharedInstance().creatives = new JSONArray().put(
                new JSONObject(json.replace("U/", server.url("/").toString())));
        file = new File(host.getCacheDir(), "TGVideoAD_1.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        TGADConfig.sharedInstance().currentADPath = file.getPath();
        // creativeIndex 1 and adReady set by reflection let showVideoAD run as if a preload had
        // finished, without any ad request.
        AdVideoDownloader.creativeIndex = 1;
        SdkTestSupport.field(TGADSDK.class, "adReady").set(TGADSDK.sharedInstance(), true);
        TGADSDK.sharedInstance().showVideoAD();
        return start(TGVideoActivity.class, shadowOf(host).getNextStartedActivity());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        return (T) SdkTestSupport.field(owner.getClass(), name).get(owner);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the MockWebServer has seen a tracking hit on each path. */
    private void assertTracked(String... paths) throws Exception {
        // Each try takes at most one recorded request, waiting 10 ms. Its path goes into hits,
        // which persists across calls, and await idles the main looper between tries so posted
        // tracking can run.
        SdkTestSupport.await(() -> {
            RecordedRequest r = server.takeRequest(10, TimeUnit.MILLISECONDS);
            if (r != null) hits.add(r.getRequestUrl().encodedPath());
            return hits.containsAll(Arrays.asList(paths));
        });
    }

    @Test
    public void videoPlaysWithProgressAndEndShowsClose() throws Exception {
        TGVideoActivity video = show(false);
        VideoPlayer player = get(video, "videoPlayer");
        ProgressBar bar = get(video, "progressBar");
        View close = get(video, "closeButton");
        // A short idle lets work the activity posted during setup run before the player is
        // checked.
        idle(10);
        assertEquals(file.getPath(), shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
        // With a 30 s duration and the position at 15 s, the progress update that runs during the
        // 300 ms idle gives 15000 / 30000 = 50.
        shadowOf(player).setDuration(30000);
        player.seekTo(15000);
        idle(300);
        assertEquals(50, bar.getProgress());
        assertEquals(View.GONE, close.getVisibility());

        // Completion is fired through the shadow's stored listener. Without a companion the screen
        // stays open, showing close and the call to action.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, ((View) get(video, "ctaButton")).getVisibility());
        assertEquals(View.GONE, ((View) get(video, "danmuView")).getVisibility());
        assertTrue(events.contains("adVideoCompleted"));
        assertFalse(video.isFinishing());
        close.performClick();
        assertTrue(video.isFinishing());
        assertTrue(events.contains("adDidClosed"));
        assertTracked("/start", "/complete");
    }

    @Test
    public void playbackErrorReportsAndFinishes() throws Exception {
        TGVideoActivity video = show(false);
        VideoPlayer player = get(video, "videoPlayer");
        // onError returns true to mark the error handled, and the reported message carries what
        // and extra as given.
        assertTrue(shadowOf(player).getOnErrorListener().onError(null, 1, -1004));
        assertTrue(events.contains("adError:video playback error: what=1 extra=-1004"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void muteTogglesMusicStreamAndIcon() throws Exception {
        TGVideoActivity video = show(false);
        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        ImageView mute = get(video, "muteButton");
        // From volume 5, the first click sets the music stream to 0 and shows muteOffBitmap; the
        // second click sets it to 1 and shows muteOnBitmap.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertSame(get(video, "muteOffBitmap"), ((BitmapDrawable) mute.getDrawable()).getBitmap());
        mute.performClick();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertSame(get(video, "muteOnBitmap"), ((BitmapDrawable) mute.getDrawable()).getBitmap());
    }

    @Test
    public void addedDanmuLandsInResourceUnlessEmpty() throws Exception {
        TGVideoActivity video = show(false);
        View button = get(video, "danmuButton");
        assertEquals(View.VISIBLE, button.getVisibility());
        // A text with quotes must be stored as entered and JSON-escaped in the array; a lone space
        // counts as empty and is not added.
        for (String text : new String[]{"hi \"you\"", " "}) {
            button.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
        }
        assertEquals("[\"a\",\"b\",\"hi \\\"you\\\"\"]",
                TGADConfig.sharedInstance().currentLinear.getJSONArray("danmakuResource").toString());
    }

    @Test
    public void endCardClickCloseAndReplay() throws Exception {
        TGVideoActivity video = show(true);
        // With a companion, completion finishes the video screen and starts TGWebActivity with the
        // end card.
        shadowOf((VideoPlayer) get(video, "videoPlayer")).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        TGWebActivity web = start(TGWebActivity.class, shadowOf(video).getNextStartedActivity());
        // The web root's children are used by index: 1 opens the landing page, 3 replays and 2
        // closes, as the steps below show.
        ViewGroup root = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);

        root.getChildAt(1).performClick();
        Intent open = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://land", open.getDataString());
        assertTrue(events.contains("webDidClick"));

        root.getChildAt(3).performClick();
        // The replay shows close at once and finishes on completion without a second
        // adVideoCompleted, so the count stays 1.
        TGVideoActivity replay = start(TGVideoActivity.class, shadowOf(web).getNextStartedActivity());
        assertEquals(View.VISIBLE, ((View) get(replay, "closeButton")).getVisibility());
        shadowOf((VideoPlayer) get(replay, "videoPlayer")).getOnCompletionListener().onCompletion(null);
        assertTrue(replay.isFinishing());
        assertEquals(1, Collections.frequency(events, "adVideoCompleted"));

        root.getChildAt(2).performClick();
        assertTrue(web.isFinishing());
        assertTrue(events.contains("adDidClosed"));
        assertTracked("/start", "/complete", "/webclick", "/webclose");
    }
}
