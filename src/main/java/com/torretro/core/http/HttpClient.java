/*
 * One OkHttpClient behind a lazily created, synchronised singleton. post and upload build a
 * request and pass it to execute, which enqueues it. On OkHttp's worker thread the body is read
 * and the callback's parse runs; every outcome is then posted to the main looper, whether a
 * result, an HTTP error, a null parse, an exception or no connection. So ResponseCallback methods
 * always run on the main thread.
 */
package com.torretro.core.http;

import android.os.Handler;
import android.os.Looper;

import com.torretro.wskcss.WskUrls;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the SDK's requests off the main thread and delivers the answers on it.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpClient instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so that delivery always lands on the UI thread whichever thread
     * enqueued the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Posts the JSON body to the url.
     */
    public <T> void post(String url, JSONObject body, ResponseCallback<T> callback) {
        // Sends the JSON object's compact text as a UTF-8 body.
        execute(new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build(), callback);
    }

    /**
     * Uploads the file as multipart form data to the signed upload url.
     */
    public void upload(final UploadCallback callback, String filePath) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // Adapts the UploadCallback to a ResponseCallback. A body that is not a JSON array makes
        // parse throw, which reaches callback.onError with the HTTP code and the body.
        execute(new Request.Builder().url(WskUrls.getUploadUrl()).post(body).build(), new ResponseCallback<JSONArray>() {
            @Override
            protected JSONArray parse(String body) throws Exception {
                return new JSONArray(body);
            }

            @Override
            protected void onResult(JSONArray result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable throwable, int httpCode, String errorInfo) {
                callback.onError(throwable, httpCode, errorInfo);
            }
        });
    }

    private <T> void execute(Request request, final ResponseCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No response arrived, so httpCode 0 marks a connection or I/O failure.
                deliverError(callback, e, 0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String body = null;
                try {
                    // The body is read before the success check, so an HTTP error still passes the
                    // server's error text to onError as errorInfo.
                    body = response.body().string();
                    if (!response.isSuccessful()) {
                        deliverError(callback, null, code, body);
                        return;
                    }
                    // parse runs here on the OkHttp thread, so a parse implementation must not
                    // touch views.
                    final T result = callback.parse(body);
                    if (result == null) {
                        deliverError(callback, null, code, body);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch (Exception e) {
                    // This catch covers both reading and parsing. If reading failed, body is still
                    // null.
                    deliverError(callback, e, code, body);
                } finally {
                    // Runs on every path, including both early returns, so the response is always
                    // released.
                    response.close();
                }
            }
        });
    }

    private void deliverError(final ResponseCallback<?> callback, final Throwable throwable, final int httpCode, final String errorInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(throwable, httpCode, errorInfo);
            }
        });
    }
}
