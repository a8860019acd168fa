/*
 * Methods that page JavaScript can call through the name WebPopup registers, "JSModel". Each one
 * only writes its argument to SdkLog.
 */
package com.melrolor.group.popup;

import android.webkit.JavascriptInterface;

import com.melrolor.group.crypto.SdkLog;

public class JsBridge {
    @JavascriptInterface
    public void payOrderId(String orderId) {
        SdkLog.logDebug("调用了payOrderId==" + orderId);
    }

    @JavascriptInterface
    public void closeWindow() {
        SdkLog.logDebug("调用了closeWindow==");
    }

    @JavascriptInterface
    public void openUrl(String url) {
        SdkLog.logDebug("" + url);

    }

    @JavascriptInterface
    public void payAlipay(String order) {
        SdkLog.logDebug("" + order);
    }
}
