/*
 * Shows a web page in a full-screen overlay window attached to the host activity. The page sits in
 * a centred WebView 320dp wide, and a close button sits inside the WebView. The constructor
 * configures the WebView, its clients and the JavaScript bridge, then adds itself to the
 * WindowManager; loadUrl is called afterwards to show content. http and https links load in place,
 * while links with any other scheme go to openExternalUrl. That method launches a matching
 * activity and then calls dismiss, which removes the window and destroys the WebView.
 */
package com.melrolor.group.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melrolor.group.crypto.DeviceInfo;
import com.melrolor.group.crypto.SdkLog;

import java.net.URISyntaxException;

public class WebPopup extends FrameLayout {
    private WebView webView;
    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SdkLog.logDebug("shouldOverrideUrlLoading=====" + url);
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                openExternalUrl(activity, url);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SdkLog.logDebug("onPageStarted=====" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            SdkLog.logDebug("onPageFinished=====" + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only from API 23 is the error description logged; below that, just the request
            // method and URL are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SdkLog.logDebug("" + request.getMethod() + "===" + request.getUrl().toString() + "***ERR***" + error.getDescription().toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SdkLog.logDebug("" + request.getMethod() + "===" + request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so a page with such an error stays blank
            // instead of loading.
            handler.cancel();
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(null);
            b.setMessage(message);
            b.setCancelable(false);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.show();
            return true;
        }
    };

    public WebPopup(Activity context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        activity = context;
        webView = new WebView(getContext());
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        WebSettings s = webView.getSettings();
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadsImagesAutomatically(true);
        s.setAppCacheEnabled(true);
        s.setAllowFileAccess(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setJavaScriptEnabled(true);
        // Page scripts reach JsBridge under the name "JSModel".
        webView.addJavascriptInterface(new JsBridge(), "JSModel");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // The page is 320dp wide and fits the screen height less 30dp, centred inside the
        // full-screen overlay.
        LayoutParams lp = new LayoutParams(DeviceInfo.dpToPx(getResources(), 320f),
                DeviceInfo.getScreenHeight(getContext()) - DeviceInfo.dpToPx(getResources(), 30f));
        lp.gravity = Gravity.CENTER;
        addView(webView, lp);

        Button closeBt = new Button(context);
        closeBt.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        closeBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        closeBt.setText("");
        // The button is added as a child of the WebView itself, so it overlays the page content
        // rather than sitting beside it.
        webView.addView(closeBt);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // As in the floating view, the window token comes from the activity's decor view, so the
        // popup can only be built once that window is attached.
        layoutParams.token = context.getWindow().getDecorView().getWindowToken();
        windowManager.addView(this, layoutParams);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * The first call removes the window and destroys the WebView. Any later call fails on the
     * cleared windowManager inside the try, so it only prints a stack trace.
     */
    public void dismiss() {
        try {
            windowManager.removeViewImmediate(this);
            windowManager = null;
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "intent:" URIs are parsed into their described intent, and a plain "tel:123"
     * becomes a view intent for that URI. When no activity resolves, a toast is shown and false is
     * returned; the caller ignores the result.
     */
    private boolean openExternalUrl(Activity activity, String url) {
        try {
            Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (i.resolveActivity(activity.getApplicationContext().getPackageManager()) == null) {
                Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_LONG).show();
                return false;
            }
            // Clearing the component and selector and adding BROWSABLE means that only activities
            // accepting browsable links, found by normal resolution, can receive the intent.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            activity.startActivityIfNeeded(i, 0);
            // The popup closes only after a launch attempt; parse failures and unresolvable
            // intents leave it open.
            dismiss();
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "" + url, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
