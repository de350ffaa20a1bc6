/*
 * A RequestSender built on HttpURLConnection. dispatchRequest fires a request at a URL and ignores
 * the reply, while postJson POSTs the params as UTF-8 JSON and reads the reply only when the
 * status is 200. That reply is parsed either as JSON, where a non-empty "error" field means
 * failure, or as XML through ResponseParser, depending on TGADConfig.json. Every outcome is passed
 * to the listener on the calling thread, and the connection is closed in all cases.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.ResponseParser;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HttpURLConnection sender; postJson and dispatchRequest must run off the main thread.
 */
class HttpPostClient implements RequestSender {

    @Override
    public void dispatchRequest(String url) {
        try {
            URL uclient = new URL(url);
            // Sends a GET and closes the reply unread.
            URLConnection conn = uclient.openConnection();
            conn.getInputStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void postJson(String request, JSONObject params, final TGADRequestListener listener) {
        // The listener is used without a null check, so callers must pass one; it is called on the
        // thread that runs postJson.
        InputStream in = null;
        HttpURLConnection urlc = null;
        DataOutputStream wr = null;
        // Read once per call, so the Accept header and the parser chosen below always agree, even
        // if the setting changes meanwhile.
        final boolean useJson = TGADConfig.sharedInstance().json;
        TGADUtil.debug(params.toString());
        try {
            URL geturl = new URL(request);
            urlc = (HttpURLConnection) geturl.openConnection();
            urlc.setRequestProperty("Charset", "UTF-8");
            urlc.setRequestProperty("User-Agent", "sgsdk.tgsdklib");
            urlc.setRequestProperty("Content-Type", "application/json");
            // Only the Accept header varies; the body is always sent as JSON.
            urlc.setRequestProperty("Accept", useJson ? "application/json" : "text/xml");
            urlc.setRequestMethod("POST");
            urlc.setDoOutput(true);
            urlc.setDoInput(true);
            wr = new DataOutputStream(urlc.getOutputStream());
            wr.write(params.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // Only an exact 200 counts as success; any other code, e.g. 404, yields a failure
            // message ending in ":404".
            if (urlc.getResponseCode() == 200) {
                in = urlc.getInputStream();
                String responseStr = ResponseParser.readStream(in);
                TGADUtil.debug(responseStr);

                // 此处开始解析
                if (TextUtils.isEmpty(responseStr)) {
                    listener.onPreloadFailure("数据解析错误");
                    return;
                }

                if (useJson) {
                    try {
                        JSONObject jsonObj = new JSONObject(responseStr);
                        // A missing "error" key gives "" from optString, so such a reply is a
                        // success.
                        if (!TextUtils.isEmpty(jsonObj.optString("error"))) {
                            listener.onPreloadFailure(jsonObj.getString("error"));
                            return;
                        }
                        listener.onPreloadSuccess(jsonObj);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onPreloadFailure("数据解析错误");
                        return;
                    }
                } else {
                    // The XML result is passed on without any error-field check.
                    listener.onPreloadSuccess(ResponseParser.parseXml(responseStr));
                    return;
                }
            } else {
                listener.onPreloadFailure("网络请求错误:" + urlc.getResponseCode());
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onPreloadFailure("网络请求错误");
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }
}
