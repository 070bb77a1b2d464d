/*
 * Keeps the list of filters and runs a photo through them on the server. The list is read from a
 * JSON copy in SharedPreferences, and each filter's image is prefetched with Picasso. A network
 * load replaces and stores the list, repeating every 5 seconds while it is empty. To apply
 * filters, preloadPhoto uploads the photo once to get a token; processPhoto then sends the filter
 * id with that token or, while no token exists, queues the filter and makes sure an upload is
 * running. Results are decoded, watermarked and reported through OnFiltersProcessListener;
 * preloadRequest marks the current upload, so answers for any other call are ignored.
 */
package io.vinci.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.core.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.ServiceGenerator;
import io.vinci.android.api.VinciApi;
import io.vinci.android.api.VinciResponses;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.media.GalleryUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class FilterService {
    private static final String PREF_FILTER = "PREF_FILTER";
    private VinciApi vinciApi;
    private SharedPreferences preferences;
    private List<VinciFilter> filters;
    /**
     * Gson needs this TypeToken to rebuild a List<VinciFilter> rather than a list of generic maps.
     */
    private Type listType = new TypeToken<List<VinciFilter>>() {}.getType();
    /**
     * True while a list load is running or a repeat is pending; getFilters starts a load only when
     * it is false.
     */
    private boolean isLoad = false;
    private Gson gson = new Gson();
    private OnFiltersLoadListener filtersLoadListener;
    private OnFiltersProcessListener filtersProcessListener;
    /**
     * Server token for the uploaded photo; while it is null, processPhoto queues filters instead
     * of sending them.
     */
    private String preloadToken;
    /**
     * The no-argument Handler binds to the constructing thread's looper, so the delayed retries
     * run on that thread.
     */
    private android.os.Handler handler = new android.os.Handler();
    /**
     * Filters asked for before the token arrived; they are sent once the upload succeeds, or all
     * reported failed when it gives up.
     */
    private List<VinciFilter> processQueue = new ArrayList<>();
    private Uri preloadImageUri;
    /**
     * The upload in flight; callbacks compare their call to it, so answers from a cleared or
     * replaced upload are dropped.
     */
    private Call<VinciResponses.PreloadResponse> preloadRequest;
    private int tries = 0;

    public FilterService(Context context) {
        preferences = context.getSharedPreferences(PREF_FILTER, Context.MODE_PRIVATE);
        vinciApi = ServiceGenerator.createService(VinciApi.class);
    }

    /**
     * On the first call, the list is loaded from the cache with "[]" as the default, so an empty
     * cache yields an empty list rather than null. Every call prefetches each image and, unless a
     * load is running, starts a refresh, so the returned list may later be replaced and delivered
     * through the load listener.
     */
    public List<VinciFilter> getFilters() {
        if(filters == null) {
            filters = gson.fromJson(preferences.getString(PREF_FILTER, "[]"), listType);
        }
        for(VinciFilter f: filters) {
            Picasso.with(VinciApp.getInstance()).load(f.getFile()).fetch();
        }
        if(!isLoad) {
            loadNewFilters();
        }
        return filters;
    }

    public void setFiltersLoadListener(OnFiltersLoadListener filtersLoadListener) {
        this.filtersLoadListener = filtersLoadListener;
    }

    public void setFiltersProcessListener(OnFiltersProcessListener filtersProcessListener) {
        this.filtersProcessListener = filtersProcessListener;
    }

    public String getPreloadToken() {
        return preloadToken;
    }

    public void setPreloadImageUri(Uri preloadImageUri) {
        this.preloadImageUri = preloadImageUri;
    }

    /**
     * Does nothing for a null uri. The uri's path is read as a local file and sent as the
     * multipart part named photo.
     */
    public void preloadPhoto(final Uri imageUri) {
        if(imageUri != null) {
            Logger.d("start preload request");
            // Cleared first, so filters asked for during the upload are queued instead of being
            // sent with the previous photo's token.
            preloadToken = null;
            File photo = new File(imageUri.getPath());
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), photo);
            MultipartBody.Part body = MultipartBody.Part.createFormData("photo", "photo.jpg", requestFile);
            preloadRequest = vinciApi.preload(body);
            // Kept in a final local because the field can change before the delayed retry runs;
            // the retry compares the two before uploading again.
            final Call<VinciResponses.PreloadResponse> request = preloadRequest;
            preloadRequest.enqueue(new retrofit2.Callback<VinciResponses.PreloadResponse>() {
                @Override
                public void onResponse(Call<VinciResponses.PreloadResponse> call, Response<VinciResponses.PreloadResponse> response) {
                    // an answer for a photo that has been cleared since is dropped
                    if (call != preloadRequest) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        FilterService.this.preloadToken = response.body().getPreload();
                        // The token is set now, so each processPhoto call sends its request at
                        // once and never adds to processQueue while the queue is being walked.
                        for (VinciFilter filter : processQueue) {
                            processPhoto(filter);
                        }
                        processQueue.clear();
                    } else {
                        // A non-successful answer takes the same retry path as a network failure.
                        processFailRequest();
                    }
                    Logger.d("success preload request");
                }

                // tries counts the retries of one photo's upload. Failures at 0, 1 and 2 each
                // schedule another upload 2 seconds later, and the failure at 3 gives up, so four
                // attempts in all.
                private void processFailRequest() {
                    if (tries == 3) {
                        Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();
                        for (VinciFilter filter : processQueue) {
                            if (filtersProcessListener != null) {
                                filtersProcessListener.onFailed(filter);
                            }
                        }
                        processQueue.clear();
                        // With preloadRequest null and the uri kept, the next processPhoto starts
                        // a fresh upload of the same photo, with its four attempts.
                        preloadRequest = null;
                        tries = 0;
                        preloadImageUri = imageUri;
                        Logger.d("preload request failed");
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // not for a photo that has been cleared since
                                if (preloadRequest != request) {
                                    return;
                                }
                                // tries is raised before the new upload, so that upload's failure
                                // sees the higher count.
                                tries++;
                                preloadPhoto(imageUri);
                            }
                        }, 2000);
                    }
                }

                @Override
                public void onFailure(Call<VinciResponses.PreloadResponse> call, Throwable t) {
                    if (call != preloadRequest) {
                        return;
                    }
                    Logger.d("failed preload request");
                    processFailRequest();
                }
            });
        }
    }

    /**
     * Resets the fields and the upload retries; answers to uploads made before are dropped.
     */
    public void clear() {
        Logger.d("Filter service cleared");
        tries = 0;
        preloadToken = null;
        preloadRequest = null;
        preloadImageUri = null;
        processQueue.clear();
    }

    /**
     * With a token, sends the filter id and token and reports the outcome to the process listener.
     * Without one, starts an upload of preloadImageUri only if none is running, then queues the
     * filter; if that uri is null, preloadPhoto does nothing and the filter waits until a later
     * upload succeeds.
     */
    public void processPhoto(final VinciFilter filter) {
        if(preloadToken != null) {
            Logger.d("start process request: " + filter);
            Call<ResponseBody> call = vinciApi.process(filter.getId(), preloadToken);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    if(response.isSuccessful()) {
                        if(response.body() != null) {
                            // Decoding and watermarking run in doInBackground; onPostExecute then
                            // hands the listener both the plain and the watermarked bitmap.
                            new BackgroundTask<Void, Void, Pair<Bitmap, Bitmap>>() {
                                @Override
                                protected Pair<Bitmap, Bitmap> doInBackground(Void... args) {
                                    Bitmap bm = BitmapFactory.decodeStream(response.body().byteStream());
                                    // The body is closed right after decoding, whatever the decode
                                    // gave.
                                    response.body().close();
                                    // A body that does not decode as an image ends as a failure
                                    // with a toast, the same as a failed request.
                                    if(bm == null) {
                                        return null;
                                    }
                                    Bitmap bmWithWaterMark = GalleryUtils.addWaterMark(VinciApp.getInstance(), bm);

                                    return new Pair<>(bm, bmWithWaterMark);
                                }

                                @Override
                                protected void onPostExecute(Pair<Bitmap, Bitmap> bitmap) {
                                    if(bitmap == null) {
                                        Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();
                                        if(filtersProcessListener != null) {
                                            filtersProcessListener.onFailed(filter);
                                        }
                                    } else {
                                        if(filtersProcessListener != null) {
                                            filtersProcessListener.onFilterProcessed(filter, bitmap.first, bitmap.second);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            processFailRequest();
                        }
                    } else {
                        processFailRequest();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    processFailRequest();
                }

                // Unlike a failed upload, a failed process request is not retried; the filter is
                // reported failed at once.
                private void processFailRequest() {
                    Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT).show();
                    if(filtersProcessListener != null)
                        filtersProcessListener.onFailed(filter);
                }
            });
        } else {
            if(preloadRequest == null) {
                preloadPhoto(preloadImageUri);
            }

            processQueue.add(filter);
        }
    }

    /**
     * isLoad is set before the request is sent, so getFilters calls made meanwhile do not start a
     * second load.
     */
    private synchronized void loadNewFilters() {
        Logger.d("try load new filters");
        Call<List<VinciFilter>> call = vinciApi.filterList();
        isLoad = true;
        call.enqueue(new retrofit2.Callback<List<VinciFilter>>() {
            @Override
            public void onResponse(Call<List<VinciFilter>> call, Response<List<VinciFilter>> response) {
                if(response.isSuccessful()) {
                    filters = response.body();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(PREF_FILTER, gson.toJson(filters));
                    // commit writes the cache synchronously, so a new FilterService reads this
                    // list on its first getFilters call.
                    editor.commit();
                    for(VinciFilter f: filters) {
                        Picasso.with(VinciApp.getInstance()).load(f.getFile()).fetch();
                    }
                    if(filtersLoadListener != null) {
                        filtersLoadListener.onFiltersLoaded(filters);
                    }
                }
                // After a non-empty list, isLoad turns false, so the next getFilters call starts
                // another refresh; with an empty list it stays true while the 5-second repeat is
                // pending.
                isLoad = repeatRequestIfNeed();
            }

            @Override
            public void onFailure(Call<List<VinciFilter>> call, Throwable t) {
                if(t != null && !TextUtils.isEmpty(t.getMessage())) {
                    Log.w("Error", t.getMessage());
                }
                isLoad = repeatRequestIfNeed();
            }

            // Checks the size through getFilters, which includes the cached list, so a failed load
            // is not repeated while the cache is non-empty. isLoad is still true at this point, so
            // that call does not itself start a load.
            private boolean repeatRequestIfNeed() {
                boolean repeat = false;
                if(getFilters().size() == 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadNewFilters();
                        }
                    }, 5000);
                    repeat = true;
                }
                return repeat;
            }
        });
    }

    /**
     * Called with the new list after each successful load.
     */
    public interface OnFiltersLoadListener {
        void onFiltersLoaded(List<VinciFilter> filters);
    }

    /**
     * onFilterProcessed gets the server result and a watermarked copy. onFailed is called for each
     * queued filter when the upload gives up, and for any filter whose request or decode fails.
     */
    public interface OnFiltersProcessListener {
        void onFilterProcessed(VinciFilter filter, Bitmap filtered, Bitmap filteredWithWaterMark);
        void onFailed(VinciFilter filter);
    }
}
