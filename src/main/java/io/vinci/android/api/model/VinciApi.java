/*
 * Retrofit declarations for the server endpoints. /init returns an InitResponse, /preload uploads
 * a multipart photo and returns a PreloadResponse, and /process returns the raw body for a preload
 * string and filter id. Every call sends the lang query.
 */
package io.vinci.android.api.model;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VinciApi {

    @GET("/init")
    Call<VinciResponses.InitResponse> initData(@Query("lang") String lang);

    @Multipart
    @POST("/preload")
    Call<VinciResponses.PreloadResponse> preload(@Part MultipartBody.Part photo, @Query("lang") String lang, @Query("order_id") String orderId);

    @GET("/process/{preload}/{filter_id}")
    Call<ResponseBody> process(@Path("filter_id") int filterId, @Path("preload") String preload, @Query("face") int face, @Query("lang") String lang);

}
