/*
 * Retrofit endpoints: /list returns filters, and /preload takes a multipart file and returns a
 * preload string that process then uses with a filter id.
 */
package io.vinci.android.api;

import io.vinci.android.api.model.VinciFilter;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface VinciApi {
  @GET("/list")
  Call<List<VinciFilter>> filterList();

  @Deprecated
  @Multipart
  @POST("/upload/{id}")
  Call<ResponseBody> upload(@Path("id") int filterId, @Part MultipartBody.Part file);

  @Multipart
  @POST("/preload")
  Call<VinciResponses.PreloadResponse> preload(@Part MultipartBody.Part file);


  /**
   * The URL puts preload before filter_id, the reverse of the parameter order.
   */
  @GET("/process/{preload}/{filter_id}")
  Call<ResponseBody> process(@Path("filter_id") int filterId, @Path("preload") String preload);
}
