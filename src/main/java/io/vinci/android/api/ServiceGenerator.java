package io.vinci.android.api;

import io.vinci.android.util.HttpClientFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the older API interface on the same server and client setup as VinciClient.
 */
public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(VinciClient.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(HttpClientFactory.create())
                .build().create(serviceClass);
    }
}
