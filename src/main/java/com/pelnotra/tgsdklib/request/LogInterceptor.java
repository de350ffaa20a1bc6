package com.pelnotra.tgsdklib.request;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

// SKELETON: to be written for real (issue 3)
class LogInterceptor implements Interceptor {
    LogInterceptor(String tag, boolean showResponse) {
    }

    LogInterceptor setDebug(boolean debug) {
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
