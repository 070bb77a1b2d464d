/*
 * Adapts Retrofit's two callbacks into onSuccess, showError and onError hooks, then calls
 * onFinished once after whichever of them ran. A successful response hands its body to onSuccess.
 * An error response with a body is parsed into an ApiError and shown as a toast. Transport
 * failures, unreadable error bodies and bodyless errors all reach onError.
 */
package io.vinci.android.api;

import android.text.TextUtils;
import android.widget.Toast;

import io.vinci.android.R;
import io.vinci.android.VinciApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseCallback<T> implements Callback<T> {

    public void onFinished() {
    }

    /**
     * Falls back to the generic service-unavailable string when there is no ApiError or its
     * message is empty.
     */
    public void showError(ApiError apiError) {
        (apiError != null && !TextUtils.isEmpty(apiError.error)
                ? Toast.makeText(VinciApp.getInstance(), apiError.error, Toast.LENGTH_SHORT)
                : Toast.makeText(VinciApp.getInstance(), R.string.error_service_unavailable, Toast.LENGTH_SHORT)).show();
    }

    public abstract void onSuccess(T result);

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else if (response.errorBody() != null) {
            // A readable error body is shown to the user; anything else goes to onError
            try {
                showError(new ApiError(response.errorBody().string()));
            } catch (Throwable tr) {
                onError(tr);
            }
        } else {
            onError(null);
        }
        onFinished();
    }

    public void onError(Throwable t) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(t);
        onFinished();
    }
}
