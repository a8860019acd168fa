/*
 * Parses a response body into T with one shared Gson and the Type given at construction, then
 * reports success or a negative error code.
 */
package com.dorrevik.antiaddiction.net;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * <p>以 Gson 解析响应；网络或解析失败时回调 onFailure</p>
 */
public abstract class GsonHttpCallback<T> {
    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_PARSE = -2;

    private static final Gson GSON = new Gson();
    private final Type type;

    public GsonHttpCallback(Type type) {
        this.type = type;
    }

    public void onResponse(String body) {
        T result;
        try {
            result = GSON.fromJson(body, type);
        } catch (Exception e) {
            onFailure(ERROR_PARSE, e.getMessage());
            return;
        }
        // Outside the try, so an exception thrown by onSuccess propagates instead of being
        // reported as ERROR_PARSE; a null or empty body gives null from Gson, which reaches
        // onSuccess.
        onSuccess(result);
    }

    public abstract void onFailure(int errCode, String msg);

    public abstract void onSuccess(T result);
}
