/*
 * Loads and caches the server's init data, which holds the filter lists, promo and segmentation
 * settings. Each getter first fills the cache from a JSON copy in preferences if it is empty. It
 * then starts a background refresh unless one is marked loading, and returns whatever is cached. A
 * successful fetch replaces the cache, stores it back, prefetches filter images, pushes settings
 * to BoomerangProcessor and notifies the listener. A failed fetch is retried every five seconds,
 * but only while no photo filters are cached and only for a bounded number of attempts.
 */
package io.vinci.android.filter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vinci.android.AppLog;
import io.vinci.android.api.ApiError;
import io.vinci.android.api.ResponseCallback;
import io.vinci.android.api.VinciClient;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.api.model.VinciPromo;
import io.vinci.android.api.model.VinciResponses;
import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.imageloader.ImageLoader;
import io.vinci.android.util.PreferencesStore;
import io.vinci.android.util.Utils;

import java.lang.reflect.Type;
import java.util.List;

public class FilterRepository {
    /**
     * Main-thread handler that posts the five-second retries.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Type initResponseType = new TypeToken<VinciResponses.InitResponse>() {
    }.getType();
    private static final Gson gson = new Gson();

    public interface Listener {
        void onInitLoaded(VinciResponses.InitResponse initResponse);
    }

    /**
     * True while a fetch is in flight or a retry is scheduled; not cleared on success, so getters
     * stop refreshing until resetLoading is called.
     */
    private boolean loading = false;
    private VinciResponses.InitResponse initResponse;
    private Listener listener;
    /**
     * Attempts since the last success; reset only on success.
     */
    private int retryCount = 0;

    /**
     * Skips any section or filter list that is null.
     */
    private static void preloadFilterImages(VinciResponses.InitResponse initResponse) {
        if (initResponse == null) {
            return;
        }

        if (initResponse.getPhoto() != null && initResponse.getPhoto().getFilters() != null) {
            for (VinciFilter filter : initResponse.getPhoto().getFilters()) {
                ImageLoader.prefetchUrl(filter.getFile());
            }
        }

        if (initResponse.getBmg() != null && initResponse.getBmg().getFilters() != null) {
            for (VinciFilter filter : initResponse.getBmg().getFilters()) {
                ImageLoader.prefetchUrl(filter.getFile());
            }
        }
    }

    public FilterRepository(Context context) {

    }

    /**
     * Only fills an empty cache, so a response fetched in this session is never replaced by the
     * stored copy.
     */
    private void loadCachedResponse() {
        if (initResponse == null) {
            initResponse = gson.fromJson(PreferencesStore.getDefault().getString("init_data"), initResponseType);
        }
    }

    public void resetLoading() {
        loading = false;
    }

    private synchronized void fetchInitData() {
		AppLog.logDebug("try load new filters");
        // After 11 attempts with no success (counts 0 to 10), this returns without a request and
        // leaves loading as it was.
        if (retryCount > 10) return;
        retryCount++;
        retrofit2.Call<VinciResponses.InitResponse> call = VinciClient.getApi()
                .initData(Utils.getLanguageCode());
        loading = true;
        call.enqueue(new ResponseCallback<VinciResponses.InitResponse>() {
            private boolean scheduleRetryIfEmpty() {
                // Calls the repository's getPhotoFilters, which reads the stored copy if needed;
                // because loading is still true, that call starts no second fetch.
                if (getPhotoFilters() == null || getPhotoFilters().size() == 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchInitData();
                        }
                    }, 5000);
                    return true;
                }

                return false;
            }

            @Override
            public void showError(ApiError error) {
                // loading stays true only when a retry is scheduled, so with filters already
                // cached the next getter call fetches again.
                loading = scheduleRetryIfEmpty();
            }

            @Override
            public void onSuccess(VinciResponses.InitResponse initResponse) {
                FilterRepository.this.initResponse = initResponse;
                // commit writes synchronously, so the stored copy is current before the listener
                // is told.
                PreferencesStore.getDefault().edit().putString("init_data", gson.toJson(initResponse)).commit();
                preloadFilterImages(initResponse);

                // Settings from the bmg section reach BoomerangProcessor before the listener is
                // notified.
                BoomerangProcessor.setFrameCount(initResponse.getBmg().getFrames());
                BoomerangProcessor.setMaxSize(initResponse.getBmg().getFrame_size());
                BoomerangProcessor.setEnabled(initResponse.getBmg().getEnabled());

                if (listener != null) {
                    listener.onInitLoaded(initResponse);
                }
                // Resets the attempt budget but leaves loading true.
                retryCount = 0;
            }

            @Override
            public void onError(Throwable t) {
                loading = scheduleRetryIfEmpty();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public VinciPromo getPromo() {
        loadCachedResponse();

        // silently update
        if (!loading) {
            fetchInitData();
        }

        if (initResponse != null) {
            return initResponse.getPromo();
        }
        return null;
    }

    public VinciResponses.Segmentation getSegmentation() {
        loadCachedResponse();

        // silently update
        if (!loading) {
            fetchInitData();
        }

        if (initResponse != null) {
            return initResponse.getSegmentation();
        }
        return null;
    }

    public List<VinciFilter> getPhotoFilters() {
        loadCachedResponse();

        // silently update
        if (!loading) {
            fetchInitData();
        }

        if (initResponse != null) {
            // Image prefetching is requested on every call, not just after a fetch.
            preloadFilterImages(initResponse);
            return initResponse.getPhoto().getFilters();
        }
        return null;
    }

    public List<VinciFilter> getBmgFilters() {
        loadCachedResponse();

        // silently update
        if (!loading) {
            fetchInitData();
        }

        if (initResponse != null) {
            preloadFilterImages(initResponse);
            return initResponse.getBmg().getFilters();
        }
        return null;
    }

}
