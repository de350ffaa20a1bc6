/*
 * Exercises the video-ad SDK's request path under Robolectric: initialize plus preloadVideoAD
 * sends an encrypted request, parses the JSON or XML reply, downloads a creative's video and
 * reports through TGADSDKListener, with tracking sent afterwards. Most tests use AdServer, which
 * records decrypted requests in adRequests and tracking requests in hits as "METHOD path body".
 * The rest feed scripted replies from a plain MockWebServer. Listener calls are logged in order in
 * events.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;

import com.pelnotra.tgsdklib.request.AdRequester;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.request.TrackingEvent;
import com.pelnotra.tgsdklib.utils.CryptoUtil;
import com.pelnotra.tgsdklib.utils.ResponseParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        server = AdServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void preload(String site) throws Exception {
        TGADSDKListener listener = (TGADSDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TGADSDKListener.class}, (proxy, method, args) -> {
                    // Each call is logged as its method name plus a space and its first argument
                    // when there is one, e.g. "dataError no fill".
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
        // "app-1" is also the key that AdServer and the scripted replies encrypt with, and "7"
        // shows up as the user's tgid in the request.
        TGADSDK.initialize(Robolectric.buildActivity(Activity.class).setup().get(), "app-1", site, "7", listener);
        TGADSDK.sharedInstance().preloadVideoAD();
    }

    private void preloadUntilLoaded() throws Exception {
        preload(server.bestSite());
        // adDidLoad comes only after a video file was saved, so this wait covers request, parse
        // and download.
        SdkTestSupport.await(() -> events.contains("adDidLoad"));
    }

    @Test
    public void preloadSendsEncryptedRequestAndDownloadsFirstVideo() throws Exception {
        preloadUntilLoaded();
        // The stand-in reads the body only by decrypting it with the app id, and answers an error
        // unless the token is the MD5 of the fields AdRequestBuilder joins.
        JSONObject request = server.adRequests.get(0);
        assertEquals("json", request.getString("type"));
        assertEquals("app-1", request.getJSONObject("app").getString("appid"));
        assertEquals("com.pelnotra.jumjum", request.getJSONObject("app").getString("bundle"));
        assertEquals("", request.getJSONObject("device").getString("aaid"));
        assertTrue(request.getJSONObject("device").getLong("time") > 0);
        assertEquals("7", request.getJSONObject("user").getString("tgid"));
        assertNull("the request keeps no activity", SdkTestSupport.field(AdRequestBuilder.class, "activity").get(null));
        assertEquals(Arrays.asList("preloadSuccess", "adWillLoad", "adDidLoad"), events);
        assertArrayEquals(AdServer.VIDEO, Files.readAllBytes(new File(TGADConfig.sharedInstance().currentADPath).toPath()));
        assertTrue(TGADSDK.sharedInstance().couldShowVideoAD());
        SdkTestSupport.await(() -> server.hits.contains("GET /track/loadSuccess?c=1 "));
    }

    @Test
    public void errorReplyEndsInDataError() throws Exception {
        MockWebServer plain = new MockWebServer();
        // The reply is encrypted with the app id so the SDK can read its error field; that message
        // becomes dataError's argument.
        plain.enqueue(new MockResponse().setBody(CryptoUtil.encrypt("{\"error\":\"no fill\"}", "app-1")));
        preload(plain.url("/ad").toString());
        SdkTestSupport.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("dataError no fill"), events);
        plain.shutdown();
    }

    @Test
    public void replyWithoutCreativesAfterAFailureIsRequestedAgain() throws Exception {
        MockWebServer plain = new MockWebServer();
        // Three queued replies give this order: the first error makes the SDK ask again, and the
        // empty object counts as a preload success. Because that object holds no creatives the SDK
        // asks once more, and the second error is reported.
        for (String reply : new String[]{"{\"error\":\"no fill\"}", "{}", "{\"error\":\"again\"}"}) {
            plain.enqueue(new MockResponse().setBody(CryptoUtil.encrypt(reply, "app-1")));
        }
        preload(plain.url("/ad").toString());
        SdkTestSupport.await(() -> events.contains("dataError again"));
        assertEquals(Arrays.asList("dataError no fill", "preloadSuccess", "dataError again"), events);
        plain.shutdown();
    }

    @Test
    public void emptyReplyEndsInDataError() throws Exception {
        MockWebServer plain = new MockWebServer();
        // An empty reply carries no message of its own and surfaces as the generic "Preload
        // request failed".
        plain.enqueue(new MockResponse());
        preload(plain.url("/ad").toString());
        SdkTestSupport.await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("dataError Preload request failed"), events);
        plain.shutdown();
    }

    @Test
    public void noListenerNeitherPreloadAgainNorShowFails() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null listener no callbacks arrive; the second preloadVideoAD sends no second
        // request, as the final count of 1 shows.
        TGADSDK.initialize(host, "app-1", server.bestSite(), "7", null);
        TGADSDK.sharedInstance().preloadVideoAD();
        TGADSDK.sharedInstance().preloadVideoAD();
        SdkTestSupport.await(() -> TGADSDK.sharedInstance().couldShowVideoAD());
        TGADSDK.sharedInstance().showVideoAD();
        assertEquals(TGVideoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, server.adRequests.size());
    }

    @Test
    public void brokenAndErrorDownloadsAreRetriedNotSaved() throws Exception {
        MockWebServer plain = new MockWebServer();
        // The creative's mediaFile points back at this server, so the next three queued responses
        // answer the video downloads in turn.
        String reply = "{\"creatives\":[{\"linear\":{\"mediaFile\":\"" + plain.url("/v.mp4") + "\"}}]}";
        plain.enqueue(new MockResponse().setBody(CryptoUtil.encrypt(reply, "app-1")));
        // The first download is cut mid-body, the second gets a 404, the third is whole. Each
        // failure brings another adWillLoad and keeps nothing, so only the full bytes end up in
        // the file.
        plain.enqueue(new MockResponse().setBody(new Buffer().write(AdServer.VIDEO)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        plain.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        plain.enqueue(new MockResponse().setBody(new Buffer().write(AdServer.VIDEO)));
        preload(plain.url("/ad").toString());
        SdkTestSupport.await(() -> events.contains("adDidLoad"));
        assertEquals(Arrays.asList("preloadSuccess", "adWillLoad", "adWillLoad", "adWillLoad", "adDidLoad"), events);
        assertArrayEquals(AdServer.VIDEO, Files.readAllBytes(new File(TGADConfig.sharedInstance().currentADPath).toPath()));
        plain.shutdown();
    }

    @Test
    public void xmlReplyGivesTheSameCreatives() throws Exception {
        TGADConfig.sharedInstance().json = false;
        preloadUntilLoaded();
        assertEquals("xml", server.adRequests.get(0).getString("type"));
        assertEquals(server.inventory().getJSONArray("creatives").toString(),
                TGADConfig.sharedInstance().creatives.toString());
    }

    @Test
    public void expiredCreativeIsRequestedAgain() throws Exception {
        preloadUntilLoaded();
        // Sets the expiry, in epoch seconds as a string, one second in the past, so the next check
        // rejects the creative and a second request follows.
        TGADConfig.sharedInstance().expirationTime = String.valueOf(System.currentTimeMillis() / 1000 - 1);
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD());
        SdkTestSupport.await(() -> server.adRequests.size() == 2);
    }

    @Test
    public void missingFileMovesOnToTheNextCreative() throws Exception {
        preloadUntilLoaded();
        // With the saved video deleted, couldShowVideoAD is false. The SDK then downloads the next
        // creative from the list it already holds, so adDidLoad comes twice while the request
        // count stays 1.
        assertTrue(new File(TGADConfig.sharedInstance().currentADPath).delete());
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD());
        SdkTestSupport.await(() -> Collections.frequency(events, "adDidLoad") == 2);
        assertEquals(1, server.adRequests.size());
        TGADSDK.sharedInstance().showVideoAD();
        // the second creative, the one with the end card, is shown
        assertNotNull(TGADConfig.sharedInstance().currentCompanion);
    }

    @Test
    public void trackingSendsUrlsAndJsonDescribedPost() throws Exception {
        // Sets currentLinear straight to the first inventory creative, whose tracking sendTracking
        // reads, so no preload is needed.
        TGADConfig.sharedInstance().currentLinear = server.inventory().getJSONArray("creatives")
                .getJSONObject(0).getJSONObject("linear");
        TGADSDK.sharedInstance().sendTracking(TrackingEvent.COMPLETE);
        SdkTestSupport.await(() -> server.hits.size() == 2);
        // COMPLETE gives two hits: a GET of its URL and a POST whose JSON body, {"c":"1"}, comes
        // from the creative's description.
        assertTrue(server.hits.containsAll(Arrays.asList("GET /track/complete?c=1 ", "POST /track/complete {\"c\":\"1\"}")));
        // a percent-encoded reserved character stays encoded
        AdRequester.sendTrackingUrls(new JSONArray().put(server.server.url("/track/q?u=a%26b").toString()).put(server.server.url("/endcard/1").toString()));
        SdkTestSupport.await(() -> server.hits.size() == 3);
        assertEquals("GET /track/q?u=a%26b ", server.hits.get(2));
        // every reply, the end card's body too, is closed, so its connection goes back to the pool
        ConnectionPool pool = ((OkHttpClient) SdkTestSupport.field(Class.forName("com.pelnotra.tgsdklib.request.OkHttpRequester"),
                "httpClient").get(SdkTestSupport.field(AdRequester.class, "sender").get(null))).connectionPool();
        SdkTestSupport.await(() -> server.server.getRequestCount() == 4 && pool.idleConnectionCount() == pool.connectionCount());
    }

    @Test
    public void httpPostClientSendsUtf8TakesJsonWithoutErrorAndTracks() throws Exception {
        // Reflection reaches HttpPostClient's declared no-arg constructor and its postJson and
        // dispatchRequest methods, all made accessible before use.
        Constructor<?> constructor = Class.forName("com.pelnotra.tgsdklib.request.HttpPostClient").getDeclaredConstructor();
        constructor.setAccessible(true);
        Object client = constructor.newInstance();
        Method post = client.getClass().getMethod("postJson", String.class, JSONObject.class, TGADRequestListener.class);
        Method dispatch = client.getClass().getMethod("dispatchRequest", String.class);
        post.setAccessible(true);
        dispatch.setAccessible(true);
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("{\"adTitle\":\"t\"}"));
        post.invoke(client, plain.url("/ad").toString(), new JSONObject().put("name", "\u8df3\u8df3"), new TGADRequestListener() {
            public void onPreloadSuccess(JSONObject creatives) { events.add("success " + creatives); }
            public void onPreloadFailure(String errorMessage) { events.add("failure " + errorMessage); }
        });
        // The body read back as UTF-8 must equal the JSON with the same non-ASCII characters, so
        // the client encodes it as UTF-8.
        assertEquals("{\"name\":\"\u8df3\u8df3\"}", plain.takeRequest().getBody().readUtf8());
        // This is asserted with no wait, so postJson passed the plain JSON reply, which has no
        // error field, to onPreloadSuccess before returning.
        assertEquals(Arrays.asList("success {\"adTitle\":\"t\"}"), events);
        dispatch.invoke(client, server.server.url("/track/h").toString());
        assertEquals(Arrays.asList("GET /track/h "), server.hits);
        plain.shutdown();
    }

    @Test
    public void advertisingIdIsReadFromPlayServices() throws Exception {
        // Registers a service for the Play services advertising-id action and binds it to a
        // Binder. The Binder checks the interface token and answers code 1 with "ad-id-1" and any
        // other code with an empty string.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        ComponentName service = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, new IntentFilter(intent.getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                reply.writeString(code == 1 ? "ad-id-1" : "");
                return true;
            }
        });
        preloadUntilLoaded();
        // The SDK read the id over that binder and put it in device.aaid; the other tests have no
        // such service, and aaid stays empty.
        assertEquals("ad-id-1", server.adRequests.get(0).getJSONObject("device").getString("aaid"));
    }

    @Test
    public void cryptoRulesAndBadCipher() {
        // The hash is a lowercase hex MD5 digest, and encryption gives the same ciphertext for the
        // same key, so the fixed value works as a round trip. Text that is not a valid cipher
        // decrypts to an empty string instead of throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.hash("abc"));
        assertEquals("MH9AMoVeQDnsHt9PbIT7+g==", CryptoUtil.encrypt("{}", "k"));
        assertEquals("{}", CryptoUtil.decrypt("MH9AMoVeQDnsHt9PbIT7+g==", "k"));
        assertEquals("", CryptoUtil.decrypt("not a cipher", "k"));
    }

    @Test
    public void parseXmlKeepsOneItemArrays() {
        // Item children become an array even when there is only one (a), and text elements become
        // strings. An empty element becomes an empty string, and mixed item contents stay mixed in
        // one array.
        assertEquals("{\"a\":[\"x\"],\"b\":{\"c\":\"1\",\"d\":[{\"e\":\"\"},\"y\"]},\"f\":\"t u\"}", ResponseParser.parseXml(
                "<r><a><item>x</item></a><b><c>1</c><d><item><e/></item><item>y</item></d></b><f>t u</f></r>").toString());
        assertTrue(ResponseParser.parseXml("not xml").has("error"));
    }
}
