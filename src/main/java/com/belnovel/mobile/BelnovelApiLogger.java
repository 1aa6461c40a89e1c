/*
 * Times each request with System.nanoTime and logs the method, URL, status and milliseconds at
 * debug level. An IOException is logged as a warning and rethrown, so the call still fails for its
 * caller.
 */
package com.belnovel.mobile;

import com.belnovel.common.BelnovelLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each Acme API call: method, URL, status and time taken. */
final class BelnovelApiLogger implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            BelnovelLog.d(request.method() + " " + request.url() + " -> " + response.code()
                    + " in " + (System.nanoTime() - start) / 1_000_000 + " ms");
            return response;
        } catch (IOException e) {
            BelnovelLog.w(e, request.method() + " " + request.url() + " failed");
            throw e;
        }
    }
}
