/*
 * Generic callback whose TypeToken carries the full generic type, so Gson can build types such as
 * List<Message> that a plain Class cannot express. onResult just forwards to onSuccess.
 */
package com.torretro.core.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Parses the answer into T with Gson.
 */
public abstract class TypedResponseCallback<T> extends ResponseCallback<T> {
    private final TypeToken<T> typeToken;

    public TypedResponseCallback(TypeToken<T> typeToken) {
        this.typeToken = typeToken;
    }

    public abstract void onSuccess(T result);

    @Override
    protected T parse(String body) {
        return new Gson().fromJson(body, typeToken.getType());
    }

    @Override
    protected void onResult(T result) {
        onSuccess(result);
    }
}
