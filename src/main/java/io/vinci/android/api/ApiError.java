package io.vinci.android.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {

    public final String error;

    /**
     * Throws JSONException when the body is not a JSON object; an absent key leaves error as an
     * empty string.
     */
    public ApiError(String json) throws JSONException {
        // The body carries the message under the "error" key
        error = new JSONObject(json).optString("error");
    }
}
