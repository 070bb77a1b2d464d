/*
 * Lazily builds one shared VinciApi on the first getApi call, using the server chosen by the
 * stored api_url index. It keeps the OkHttp client so cancelRequests can abort every request in
 * flight. The base URL is fixed at that first call, so later preference changes do not reach the
 * cached service.
 */
package io.vinci.android.api;

import io.vinci.android.api.model.VinciApi;
import io.vinci.android.util.HttpClientFactory;
import io.vinci.android.util.PreferencesStore;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VinciClient {

    public static final String[] apiUrls = new String[]{"http://api-primary.example", "http://api-secondary.example"};
    private static VinciApi service;
    private static OkHttpClient httpClient;

    public static VinciApi getApi() {
        if (service == null) {
            httpClient = HttpClientFactory.create();
            service = new Retrofit.Builder().baseUrl(getBaseUrl()).addConverterFactory(GsonConverterFactory.create()).client(httpClient).build().create(VinciApi.class);
        }
        return service;
    }

    /**
     * The server address chosen by the "api_url" preference.
     */
    public static String getBaseUrl() {
        // The stored value is used as an index into the two-entry apiUrls array, so only 0 or 1
        // work and any other value throws.
        return apiUrls[PreferencesStore.getDefault().getIntOrZero("api_url")];
    }

    public static void cancelRequests() {
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
        }
    }
}
