/*
 * Generic envelope that Gson fills from the keys code, msg and data, with T naming the payload
 * type; fields are read-only here.
 */
package com.dorrevik.antiaddiction.data;

import com.google.gson.annotations.SerializedName;

/**
 * <p>接口响应的统一结构</p>
 */
public class BaseTO<T> {
    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
