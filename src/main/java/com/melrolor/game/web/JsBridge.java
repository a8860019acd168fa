/*
 * Receives calls from page JavaScript and moves them to the main thread. Each annotated method
 * wraps its argument in a Message with a fixed code and sends it to JsHandler, which is bound to
 * the main looper. JsHandler maps 11 to pay, 12 to reportData, 13 to switchAccount, 14 to
 * showToast and 15 to openUrl on the listener.
 */
package com.melrolor.game.web;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class JsBridge {

    private JsHandler handler;

    public JsBridge(@NonNull WebEventListener callback) {
        handler = new JsHandler(callback);
    }

    /**
     * 支付
     * @param params 支付参数
     */
    @JavascriptInterface
    public void pay(String params) {
        // WebView calls these methods on a background thread, so the work is only queued here;
        // obtain takes a message from the shared pool.
        Message msg = Message.obtain();
        msg.what = 11;
        msg.obj = params;
        handler.sendMessage(msg);
    }

    /**
     * 上传数据
     * @param params 需要上传的数据
     */
    @JavascriptInterface
    public void reportData(String params) {
        Message msg = Message.obtain();
        msg.what = 12;
        msg.obj = params;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void toast(String text) {
        Message msg = Message.obtain();
        msg.what = 14;
        msg.obj = text;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Message msg = Message.obtain();
        msg.what = 15;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void switchAccount() {
        Message msg = Message.obtain();
        msg.what = 13;
        // No payload is needed, since switchAccount takes no argument.
        handler.sendMessage(msg);
    }

    private static class JsHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the listener alive.
         */
        private WeakReference<WebEventListener> target;

        JsHandler(@NonNull WebEventListener target) {
            // The main looper makes every listener call run on the UI thread.
            super(Looper.getMainLooper());
            this.target = new WeakReference<WebEventListener>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (target != null) {
                switch (msg.what) {
                    case 11:
                        target.get().pay((String) msg.obj);
                        break;
                    case 12:
                        target.get().reportData((String) msg.obj);
                        break;
                    case 13:
                        target.get().switchAccount();
                        break;
                    case 14:
                        target.get().showToast((String) msg.obj);
                        break;
                    case 15:
                        target.get().openUrl((String) msg.obj);
                        break;
                    default:
                        // Unknown codes fall through to the base Handler.
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
