package com.pelnotra.tgsdklib.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request (method, URL, body) and, with showResponse, the response code and body under
 * the tag while debug is on; otherwise it only proceeds.
 */
class LogInterceptor implements Interceptor {
    private final String tag;
    private final boolean showResponse;
    /**
     * Off by default; setDebug returns this for chaining.
     */
    private boolean debug = false;

    LogInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    LogInterceptor setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!debug) {
            // With debug off the body is never read, so requests pass through unchanged.
            return chain.proceed(request);
        }
        String body = "";
        if (request.body() != null) {
            // The body is written into this separate buffer only for the log line.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            // Logged as UTF-8 text whatever the body's content type.
            body = buffer.readUtf8();
        }
        Log.d(tag, request.method() + " " + request.url() + " " + body);
        Response response = chain.proceed(request);
        // Long.MAX_VALUE lets peekBody buffer the full response in memory, however large.
        if (showResponse) {
            // peekBody copies the body, so the caller can still read it.
            Log.d(tag, response.code() + " " + response.peekBody(Long.MAX_VALUE).string());
        }
        return response;
    }
}
