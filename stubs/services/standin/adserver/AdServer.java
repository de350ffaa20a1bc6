// Stand-in for the video-ad SDK's ad server (TGADConfig.bestSite) on this machine: a MockWebServer
// dispatcher that answers the ad request from inventory.json beside it (encrypted JSON, or XML for a
// "type":"xml" request), serves a placeholder video and end card, and records tracking hits.
package standin.adserver;

import com.pelnotra.tgsdklib.utils.CryptoUtil;
import com.pelnotra.tgsdklib.utils.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdServer extends Dispatcher {
    public static final String PATH = "/adx/adsense/video";
    /** The placeholder video every mediaFile serves (not a playable file). */
    public static final byte[] VIDEO = new byte[4096];
    public final MockWebServer server = new MockWebServer();
    /** Ad requests as the server read them (decrypted), in order. */
    public final List<JSONObject> adRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Tracking hits as "METHOD /path body". */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** MockWebServer logs each request at INFO; kept here so the quieter level sticks. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) i;
        LOG.setLevel(Level.WARNING);
    }

    public static AdServer start() throws IOException {
        AdServer adServer = new AdServer();
        adServer.server.setDispatcher(adServer);
        adServer.server.start();
        return adServer;
    }

    public String bestSite() {
        return server.url(PATH).toString();
    }

    /** The ad reply: inventory.json with {server} filled in. */
    public JSONObject inventory() throws Exception {
        String text = ResponseParser.readStream(AdServer.class.getResourceAsStream("inventory.json"));
        return new JSONObject(text.replace("{server}", "http://" + server.getHostName() + ":" + server.getPort()));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String body = request.getBody().clone().readUtf8();
        if (path.startsWith("/video/")) {
            return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(VIDEO));
        } else if (path.startsWith("/endcard/")) {
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>Jump Jump Fly</body></html>");
        } else if (path.startsWith("/track/")) {
            hits.add(request.getMethod() + " " + path + " " + body);
            return new MockResponse();
        } else if (!path.equals(PATH)) {
            return new MockResponse().setResponseCode(404);
        }
        // OkHttpRequester encrypts with the app id it names in the header; HttpPostClient sends plain JSON.
        String appId = request.getHeader("PelnoTra-App-ID");
        try {
            JSONObject ad = new JSONObject(appId == null ? body : CryptoUtil.decrypt(body, appId));
            adRequests.add(ad);
            JSONObject app = ad.getJSONObject("app");
            JSONObject device = ad.getJSONObject("device");
            String token = CryptoUtil.hash(app.getString("appid") + app.getString("channelid") + app.getString("bundle")
                    + app.getString("name") + app.getString("appv") + device.getString("starttime") + device.getString("time"));
            JSONObject reply = token.equals(ad.optString("token")) ? inventory() : new JSONObject().put("error", "bad token");
            if ("xml".equals(ad.optString("type"))) {
                return new MockResponse().setHeader("Content-Type", "text/xml").setBody(xml("response", reply));
            }
            return new MockResponse().setBody(appId == null ? reply.toString() : CryptoUtil.encrypt(reply.toString(), appId));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("bad request");
        }
    }

    /** JSON as XML: objects as elements, arrays as item elements, everything else as text. */
    private static String xml(String name, Object value) {
        StringBuilder out = new StringBuilder("<" + name + ">");
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.append(xml(key, object.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) out.append(xml("item", array.opt(i)));
        } else {
            out.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"));
        }
        return out.append("</").append(name).append(">").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }
}
