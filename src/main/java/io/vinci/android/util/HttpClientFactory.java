/*
 * Builds the OkHttp client used for network calls. It has a logging interceptor followed by one
 * that rewrites every request with a User-Agent and an Origin header, plus 30-second read and
 * connect timeouts. The User-Agent is built fresh for each request from a fixed app name and
 * version, the device's ANDROID_ID, and VinciRequestSign.signRequest applied to the current Unix
 * time in seconds.
 */
package io.vinci.android.util;

import VinciRequestSign.VinciRequestSign;

import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;

import io.vinci.android.VinciApp;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {

    static class UserAgentInterceptor implements Interceptor {
        UserAgentInterceptor() {
        }

        private String buildUserAgent() {
            // Seconds are formatted with %X as uppercase hex, so 255 becomes FF. The four parts
            // are joined by single spaces.
            return String.format("%s %s %s %s", "vinci_android", "2.2", Settings.Secure.getString(VinciApp.getInstance().getContentResolver(), "android_id"), VinciRequestSign.signRequest(String.format("%X", Calendar.getInstance().getTime().getTime() / 1000)));
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // The logged string comes from its own buildUserAgent call, so it can differ from the
            // header actually sent if the second changes in between.
            Log.d("VinciUserAgent", buildUserAgent());
            // The request is rebuilt with its own method and body, so only these two headers
            // change.
            return chain.proceed(request.newBuilder()
                    .header("User-Agent", buildUserAgent())
                    .header("Origin", "http://app.example")
                    .method(request.method(), request.body())
                    .build()
            );
        }
    }

    /**
     * Interceptors run in the order added, so the logger sees each request before User-Agent and
     * Origin are set. Only a debuggable build logs, at BODY level: full request and response
     * bodies.
     */
    public static OkHttpClient create() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        boolean debuggable = (VinciApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        interceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(interceptor);
        builder.addInterceptor(new UserAgentInterceptor());
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.connectTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }
}
