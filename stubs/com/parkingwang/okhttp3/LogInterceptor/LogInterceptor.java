/*
 * Stand-in for the parkingwang okhttp3 LogInterceptor library, which no registry serves: hands
 * each call on to okhttp's own HttpLoggingInterceptor (served), logging to logcat.
 */
package com.parkingwang.okhttp3.LogInterceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class LogInterceptor implements Interceptor {
    private static final String TAG = "LogInterceptor";

    private final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            Log.d(TAG, message);
        }
    }).setLevel(HttpLoggingInterceptor.Level.BODY);

    @Override
    public Response intercept(Chain chain) throws IOException {
        return logging.intercept(chain);
    }
}
