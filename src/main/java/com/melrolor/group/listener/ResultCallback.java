/*
 * Callback reporting status codes, optionally with JSON data, plus error and cancel codes.
 */
package com.melrolor.group.listener;

import org.json.JSONObject;

public interface ResultCallback {
    void onStatus(int statusCode);

    void onStatusWithData(int statusCode, JSONObject data);

    void onError(int errorCode);

    void onCancel(int cancelCode);
}
