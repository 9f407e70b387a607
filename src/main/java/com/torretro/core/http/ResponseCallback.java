/*
 * Base for HttpClient callbacks. Subclasses supply parse, which runs off the main thread, and
 * onResult. onError by default only logs a warning tagged HttpClient, so callers that don't
 * override it see failures only in the log.
 */
package com.torretro.core.http;

import android.util.Log;

/**
 * What HttpClient does with an answer: parse turns its body into a result off the main thread,
 * then onResult or onError runs on the main thread.
 */
public abstract class ResponseCallback<T> {

    protected abstract T parse(String body) throws Exception;

    protected abstract void onResult(T result);

    /**
     * A failed request: no answer (httpCode 0), an HTTP error, or a body that could not be parsed.
     */
    public void onError(Throwable throwable, int httpCode, String errorInfo) {
        Log.w("HttpClient", "request failed: " + httpCode + " " + errorInfo, throwable);
    }
}
