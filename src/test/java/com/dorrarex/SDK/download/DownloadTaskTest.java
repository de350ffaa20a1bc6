/*
 * Robolectric tests of download tasks against a MockWebServer, with each target file placed in a
 * temporary folder. Listener reports are recorded in heard as "event filename" strings, so both
 * their order and their count can be asserted. Tests that go through the queue run tasks in the
 * background and poll heard. Tests that call a task directly idle the main looper before checking
 * heard, so that posted reports have been delivered.
 */
package com.dorrarex.SDK.download;

import static com.dorrarex.SDK.AdFileType.FILE_AD_ENDCARD_TYPE;
import static com.dorrarex.SDK.AdFileType.FILE_AD_SPLASHIMG_TYPE;
import static com.dorrarex.SDK.AdFileType.FILE_AD_VIDEO_TYPE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrarex.SDK.AdFileType;
import com.pelnotra.tgsdklib.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * The checksum these tests pair with the content "hello world".
     */
    private static final String HELLO_MD5 = "5eb63bbbe01eeed093cb22bb8f5acdc3";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Shared by the tests and cancelled in tearDown, so no worker from one test outlives it.
     */
    private final DownloadQueue queue = new DownloadQueue();
    private final List<String> heard = new ArrayList<>();
    private final DownloadListener listener = new DownloadListener() {
        @Override public void onDownloadStart(DownloadRequest r) { heard.add("start " + r.getFile().getName()); }
        @Override public void onDownloadSuccess(DownloadRequest r) { heard.add("success " + r.getFile().getName()); }
        @Override public void onDownloadFailed(DownloadRequest r) { heard.add("failed " + r.getFile().getName()); }
    };

    @After
    public void tearDown() throws Exception {
        // Cancelling before shutdown stops workers before their requests lose the server.
        queue.cancel();
        server.shutdown();
    }

    private DownloadTask task(AdFileType type, String path, String name, String checksum, boolean overwrite) {
        // The URL comes from the mock server, and r1 is the request id that the first test expects
        // as the requestID query parameter.
        DownloadItem item = new DownloadItem(server.url(path).toString(), file(name), "d1", checksum, "r1");
        return DownloadTaskFactory.create(type, RuntimeEnvironment.getApplication(),
                DownloadRequest.from(type, item), listener, overwrite);
    }

    private File file(String name) {
        return new File(dir.getRoot(), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), UTF_8);
    }

    @Test
    public void queuedTasksDownloadWithRequestIdAndReportStartThenSuccess() throws Exception {
        // Enqueued responses are served in arrival order. The expected heard order shows the queue
        // finishes the video before it starts the end card.
        server.enqueue(new MockResponse().setBody("video"));
        server.enqueue(new MockResponse().setBody("<html>"));
        queue.add(task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", null, false));
        queue.add(task(FILE_AD_ENDCARD_TYPE, "/e.html?w=1", "e.html", null, false));
        SdkTestSupport.await(() -> heard.size() == 4);
        assertEquals(Arrays.asList("start v.mp4", "success v.mp4", "start e.html", "success e.html"), heard);
        // requestID is appended after ? on a bare path, and after & when a query such as w=1
        // already exists.
        assertEquals("/v.mp4?requestID=r1", server.takeRequest().getPath());
        assertEquals("/e.html?w=1&requestID=r1", server.takeRequest().getPath());
        assertEquals("video", read("v.mp4"));
        assertEquals("<html>", read("e.html"));
    }

    @Test
    public void tempFileResumesWithRangeAndChecksumMismatchDiscardsIt() throws Exception {
        // A leftover 6-byte temp file makes the task ask for bytes=6- and append the 206 body. The
        // result, "hello world", matches HELLO_MD5, so it is moved to s.png.
        Files.write(file("s.png.temp").toPath(), "hello ".getBytes(UTF_8));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("world"));
        task(FILE_AD_SPLASHIMG_TYPE, "/s.png", "s.png", HELLO_MD5, false).call();
        assertEquals("bytes=6-", server.takeRequest().getHeader("Range"));
        assertEquals("hello world", read("s.png"));

        server.enqueue(new MockResponse().setBody("hello world"));
        // The body does not match this checksum, so both the temp file and the final file must be
        // removed.
        DownloadTask bad = task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", "0123456789abcdef0123456789abcdef", false);
        bad.call();
        assertFalse(file("v.mp4").exists());
        assertFalse(file("v.mp4.temp").exists());
        // One failed attempt leaves 2. The server-error test shows three attempts in all.
        assertEquals(2, bad.getRetryCount());
        ShadowLooper.idleMainLooper();
        // a failure with retries left is not reported
        assertEquals(Arrays.asList("start s.png", "success s.png", "start v.mp4"), heard);
    }

    @Test
    public void tempFileIsRewrittenWhenServerIgnoresRange() throws Exception {
        // A 200 reply to a ranged request carries the whole body. The temp file is rewritten, not
        // appended to, which would give "hello hello world".
        Files.write(file("v.mp4.temp").toPath(), "hello ".getBytes(UTF_8));
        server.enqueue(new MockResponse().setBody("hello world"));
        task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", null, false).call();
        assertEquals("hello world", read("v.mp4"));
    }

    @Test
    public void matchingFileIsReusedAndOverwriteDownloadsAgain() throws Exception {
        Files.write(file("v.mp4").toPath(), "hello world".getBytes(UTF_8));
        // An existing file that matches its checksum is reused without any request. It reports
        // success with no start.
        task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", HELLO_MD5, false).call();
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("hello world"));
        // overwrite set to true fetches again even though the file already matches.
        task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", HELLO_MD5, true).call();
        assertEquals(1, server.getRequestCount());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("success v.mp4", "start v.mp4", "success v.mp4"), heard);
    }

    @Test
    public void serverErrorSpendsRetryBudgetThenFailsOnce() throws Exception {
        // One 500 reply per attempt: each of the three attempts reports start, and failure is
        // reported once, after the last.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        }
        queue.add(task(FILE_AD_ENDCARD_TYPE, "/e.html", "e.html", null, false));
        SdkTestSupport.await(() -> heard.contains("failed e.html"));
        assertEquals(3, server.getRequestCount());
        assertEquals(Arrays.asList("start e.html", "start e.html", "start e.html", "failed e.html"), heard);
    }

    @Test
    public void cancelAbortsUnfinishedTasksWithFailure() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        // The dispatcher holds the first request until gate opens, so v.mp4 is mid-download when
        // cancel runs.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                arrived.countDown();
                gate.await();
                return new MockResponse().setBody("video");
            }
        });
        queue.add(task(FILE_AD_VIDEO_TYPE, "/v.mp4", "v.mp4", null, false));
        queue.add(task(FILE_AD_SPLASHIMG_TYPE, "/s.png", "s.png", null, false));
        // Once the request has arrived, v.mp4 has started and s.png is still waiting in the queue.
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        queue.cancel();
        ShadowLooper.idleMainLooper();
        // the waiting task reports failure and never starts
        assertEquals(Arrays.asList("start v.mp4", "failed s.png"), heard);
        gate.countDown();
        // the interrupted attempt reports its own failure, once and never success, and leaves no file
        SdkTestSupport.await(() -> heard.size() == 3);
        // The pause gives any late extra report time to arrive before the final check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("start v.mp4", "failed s.png", "failed v.mp4"), heard);
        assertFalse(file("v.mp4").exists());
        assertFalse(file("s.png").exists());
        // A single request proves s.png was never fetched.
        assertEquals(1, server.getRequestCount());
    }
}
