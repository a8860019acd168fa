/*
 * Handles OkHttp responses whose body is an AES-encrypted JSON array: it decrypts on the calling
 * thread and passes the outcome to the main thread through CallbackHandler. handleResponse turns
 * each response into one of three message codes: 1 for a result built by the subclass's toResult,
 * 2 for the raw array, and 3 for an error string. The handler calls the matching abstract hook,
 * then onFinish and release, and then drops its callback reference, so only the first message
 * dispatched reaches the subclass. An empty successful body can trigger one synchronous re-request
 * that reuses the stored request body.
 */
package com.melrolor.group.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melrolor.group.callback.cipher.AesUtil;
import com.melrolor.group.crypto.SdkLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Aes消息解析，并设置结果
 */
public abstract class BaseAesCallback<T> implements Callback {

    private final CallbackHandler<T> handler;
    /**
     * Kept only so the empty-body retry can resend the same arguments; release sets it to null.
     */
    private JSONArray[] requestBody;

    /**
     * Cleared before the retry call, so one callback instance re-requests at most once, even
     * though handleResponse recurses.
     */
    private boolean retryAllowed = true;

    protected BaseAesCallback(JSONArray... requestBody) {
        this.handler = new CallbackHandler<>(this);
        this.requestBody = requestBody;
        // A call with no varargs gives an empty array, not null; null is only logged and
        // construction continues.
        if (requestBody == null) {
            SdkLog.logError("----异常--BaseAesCallback-requestBoy=null--");
        }
    }

    public void handleResponse(Response response) {
        try {
            if (response.isSuccessful() && response.body() != null) {
                // OkHttp lets the body be read only once, so the text is held here for every
                // branch that follows.
                String responseText = response.body().string();
                String url = response.request().url().url().toString();
                if (!TextUtils.isEmpty(responseText)) {
                    // A decrypt or JSON parse failure throws to the outer catch, which ends in the
                    // empty-string error at the end of the method.
                    JSONArray jsonArray = new JSONArray(AesUtil.decrypt(responseText));
                    SdkLog.logDebug(url + "" + jsonArray);
                    // optString returns an empty string for a missing index too, so an empty array
                    // also takes the toResult path.
                    if ("".equals(jsonArray.optString(0))) {
                        Message message = Message.obtain();
                        message.what = 1;
                        //全部由toResult进行解析
                        message.obj = toResult(jsonArray);
                        handler.sendMessage(message);
                        return;
                    } else {
                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = jsonArray;
                        handler.sendMessage(message);
                        return;
                    }
                } else {
                    // Empty body: retry the request once when allowed
                    if (retryAllowed && PlatformApi.verifyClientNum()) {
                        retryAllowed = false;
                        handleResponse(ApiClient.API.request(url, requestBody));
                    } else {
                        Message message = Message.obtain();
                        message.what = 3;
                        message.obj = "";
                        handler.sendMessage(message);
                    }
                    return;
                }
            } else if (response.body() != null) {
                try {
                    Message message = Message.obtain();
                    message.what = 3;
                    message.obj = response.body().string();
                    handler.sendMessage(message);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message message = Message.obtain();
        message.what = 3;
        message.obj = "";
        handler.sendMessage(message);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Message message = Message.obtain();
        message.what = 3;
        message.obj = e.getMessage();
        handler.sendMessage(message);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            handleResponse(response);
        } else {
            try {
                Message message = Message.obtain();
                message.what = 3;
                // If body() is null, the exception is caught and an empty error message is sent
                // instead.
                message.obj = response.body().string();
                handler.sendMessage(message);
            } catch (Exception e) {
                Message message = Message.obtain();
                message.what = 3;
                message.obj = "";
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Static, so it holds no hidden outer reference; the explicit one is cleared after the first
     * dispatch, and later messages are ignored.
     */
    private static class CallbackHandler<T> extends Handler {

        private BaseAesCallback<T> callback;

        CallbackHandler(BaseAesCallback<T> callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (callback != null) {
                switch (message.what) {
                    case 1:
                        // A null from toResult is reported as an empty error rather than passed to
                        // handleResult.
                        if (message.obj == null) {
                            callback.onError("");
                        } else {
                            callback.handleResult((T) message.obj);
                        }
                        break;
                    case 2:
                        callback.onArrayResult((JSONArray) message.obj);
                        break;
                    case 3:
                        callback.onError((String) message.obj);
                        break;
                    default:
                        super.handleMessage(message);
                }
                callback.onFinish();
                callback.release();
                callback = null;
            }
        }
    }

    /**
     * 返回解析结果
     */
    public abstract void handleResult(T result);

    public abstract void onError(String msg);

    public abstract void onArrayResult(JSONArray jsonArray);

    public abstract void onFinish();

    /**
     * 返回具体的解析对象
     */
    public abstract T toResult(JSONArray jsonArray);

    /**
     * 释放资源
     */
    public void release() {
        // Called on the main thread after the first dispatch; it discards any messages still
        // queued for this callback.
        handler.removeCallbacksAndMessages(null);
        requestBody = null;
    }
}
