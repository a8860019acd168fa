/*
 * WebView set up for the game page. JavaScript, DOM storage, database, app cache, file access and
 * autoplaying media are enabled, and a JsBridge is exposed to page scripts under the name JSModel.
 * Its client loads http and https links in place, passes any other scheme to the listener's
 * openExternalUrl, calls hideLoading when a page finishes, and cancels loads that hit an SSL
 * error. Its chrome client shows native dialogs for JavaScript alert and prompt, and the listener
 * is held through a weak reference.
 */
package com.melrolor.game.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * 说明：游戏WEBVIEW
 */
public class GameWebView extends WebView {

    /**
     * A weak reference, so this view does not by itself keep the listener reachable.
     */
    private WeakReference<WebEventListener> callback;

    public GameWebView(Context context, WebEventListener callback) {
        super(context);
        // Must be set before configureSettings, which builds the JsBridge from it.
        this.callback = new WeakReference<WebEventListener>(callback);
        configureSettings();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureSettings() {
        // 设置webview的参数
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings settings = this.getSettings();
        // 设置可以支持显示视频播放网页弹窗等
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // 视频播放无需用户操作
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Page scripts call methods on the object named JSModel; the bridge receives the listener
        // itself, not this weak reference.
        if (callback != null) this.addJavascriptInterface(new JsBridge(this.callback.get()), "JSModel");

        // 开启硬件
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Both clients are field initializers, which run before the constructor body, so they are
        // already set here.
        this.setWebViewClient(webViewClient);
        this.setWebChromeClient(webChromeClient);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("GWebView", "shouldOverrideUrlLoading=====" + url);

            // 处理打开外部应用
            if (callback == null || url.startsWith("https://") || url.startsWith("http://")) {
                view.loadUrl(url);
            } else {
                callback.get().openExternalUrl(url);
            }

            // Returning true stops the WebView from handling the URL itself, because it was
            // already loaded or passed on above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("GWebView", "onPageStarted=====" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // hideLoading does nothing once the fragment is gone, so repeated finish events have
            // no further effect.
            if (callback != null) callback.get().hideLoading();
            Log.d("GWebView", "onPageFinished=====" + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only logs: the request fields need API 21 and the error description needs API 23;
            // loading is not stopped here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("GWebView", "加载异常：" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("GWebView", "加载异常：" + request.getMethod() + "===" + request.getUrl().toString());
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不继续加载
            handler.cancel();
        }

    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        //弹窗(alert)处理
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Not cancelable, so the script, which waits in alert, resumes only through
            // result.confirm.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });

            builder.show();
            // Returning true tells the WebView that the app shows the dialog itself.
            return true;
        }

        //弹窗（js确认）处理
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  final JsPromptResult result) {
            // Holds the user's answer, which is returned to the script on confirm.
            final EditText input = new EditText(view.getContext());
            new AlertDialog.Builder(view.getContext())
                    .setCancelable(false)
                    .setTitle(message).setView(input)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    // Cancelling makes the script's prompt call return null.
                                    result.cancel();
                                }
                            })
                    .show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };
}
