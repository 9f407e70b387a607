/*
 * Receives the outcome of HttpClient.upload on the main thread: either the parsed JSON array or
 * the failure details.
 */
package com.torretro.core.http;

import org.json.JSONArray;

/**
 * The answer to an upload: the array of the uploaded files, each with its url.
 */
public interface UploadCallback {
    void onSuccess(JSONArray array);

    void onError(Throwable throwable, int httpCode, String errorInfo);
}
