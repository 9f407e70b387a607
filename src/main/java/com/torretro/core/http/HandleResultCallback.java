/*
 * Callback that decodes the body into a HandleResult with Gson and then chooses a branch by its
 * success flag. HttpClient delivers both branches on the main thread.
 */
package com.torretro.core.http;

import com.google.gson.Gson;
import com.torretro.wskcss.bean.HandleResult;

/**
 * Parses the answer into a HandleResult and calls onSuccess or onFailure by its success flag.
 */
public abstract class HandleResultCallback extends ResponseCallback<HandleResult> {

    public abstract void onSuccess(HandleResult handleResult);

    public abstract void onFailure(HandleResult handleResult);

    @Override
    protected HandleResult parse(String body) {
        // Gson returns null for an empty body. HttpClient turns a null result into onError, so
        // onResult never receives null.
        return new Gson().fromJson(body, HandleResult.class);
    }

    @Override
    protected void onResult(HandleResult result) {
        if (result.isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(result);
        }
    }
}
