/*
 * Base activity that hosts one full-screen game web view. onCreate sets the window flags and
 * installs the subclass's content view, where a tap calls login. It then calls setupViews and
 * initData, in that order. Later, loadPage clears the container, adds a GameWebView offset by the
 * notch height, and places a LoadingFragment over it; hideLoading removes that fragment once the
 * page reports it has finished. The navigation bar is hidden again on focus gain and on each
 * layout of the web view, and the web view is resumed, paused and destroyed along with the
 * activity.
 */
package com.melrolor.game.web;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BaseActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, WebEventListener {

    /**
     * Null until loadPage runs and null again after destroyWebView; onResume and onPause check for
     * that.
     */
    private GameWebView webView;

    private LoadingFragment loadingFragment;

    protected abstract View createContentView();

    protected abstract void setupViews();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch intent only brings an existing task to the front, this new instance
        // closes itself before any window or content setup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 刘海屏适配
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Keeps the window out of the display cutout area; loadPage adds its own top margin
            // from NotchHelper.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }

        View view = createContentView();
        if (view != null) {
            setContentView(view);
            // A tap anywhere on the content view calls login, which is empty here and overridden
            // by subclasses.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }
        setupViews();
        initData();
    }

    /**
     * 登录
     */
    public void login() {
    }

    @Override
    public void showToast(String text) {
        // to do nothing
    }

    @Override
    public void openUrl(String url) {
        // to do nothing
    }

    @Override
    public void openExternalUrl(String url) {
        // to do nothing
    }

    protected synchronized void loadPage(String url){
        webView = new GameWebView(this, this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equals NotchHelper.getNotchHeight(), which is 0 when no value is read, so
        // the page starts below the notch.
        lp.setMargins(0, NotchHelper.getNotchHeight(), 0, 0);
        // getContainer also removes every existing child, including the content view from
        // onCreate, so the web view becomes the only child.
        getContainer().addView(webView, lp);
        // Each layout pass of the web view calls onGlobalLayout, which hides the navigation bar
        // again.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        webView.loadUrl(url);

        // Called after the web view is added, so the loading view sits above it until
        // onPageFinished calls hideLoading.
        showLoading();
    }

    /**
     * 显示loading
     */
    public synchronized void showLoading() {
        // Removes any earlier loading fragment first, so loadingFragment tracks at most one.
        hideLoading();
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        loadingFragment = LoadingFragment.newInstance();
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        fm.replace(getContainerId(), loadingFragment, "load").commitAllowingStateLoss();
    }

    @Override
    public synchronized void hideLoading() {
        if (loadingFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
            loadingFragment = null;
        }
    }

    protected int getContainerId() {
        return android.R.id.content;
    }

    protected FrameLayout getContainer() {
        FrameLayout container = (FrameLayout) findViewById(getContainerId());
        if (container == null) {
            // Falls back to the decor view when no view has the container id.
            container = (FrameLayout) getWindow().getDecorView();
        }
        // Callers rely on this clearing: destroyWebView calls getContainer only to detach the web
        // view.
        container.removeAllViews();
        return container;
    }

    /**
     * 是否有底栏
     */
    private boolean hasNavigationBar() {
        Display display = getWindowManager().getDefaultDisplay();

        //包括装饰区域的尺寸
        DisplayMetrics dm = new DisplayMetrics();
        // Below API 17, dm stays empty, so the real sizes are 0 and the method returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new Api,这个方法能够更加精确的获取到屏幕的真实宽高
            display.getRealMetrics(dm);
        }

        int realHeight = dm.heightPixels;
        int realWidth = dm.widthPixels;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int haveHeight = metrics.heightPixels;
        int haveWidth = metrics.widthPixels;

        // Example: a real size of 1080x2340 against a usable 1080x2214 leaves 126 pixels, so a bar
        // is reported.
        return realWidth - haveWidth > 0 || realHeight - haveHeight > 0;
    }

    /**
     * 隐藏底栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void hideNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasNavigationBar()) {
            final View decorView = getWindow().getDecorView();
            // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
            // briefly.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    public void onGlobalLayout() {
        hideNavigationBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The WebView's onResume is invoked by reflection; any failure is only printed, so the
            // activity lifecycle continues.
            if (webView != null)
                webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (webView != null)
                webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the web view is torn down while the window still exists.
        destroyWebView();
        super.onDestroy();
    }

    protected void destroyWebView() {
        if (webView != null) {
            webView.clearCache(true);
            // From API 21 the view is detached from the container before destroy; on older
            // versions destroy runs first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getContainer();
                webView.removeAllViews();
                webView.destroy();
            } else {
                webView.removeAllViews();
                webView.destroy();
                getContainer();
            }
            // Cleared so that onResume, onPause and a later destroyWebView skip the destroyed
            // view.
            webView = null;
        }
    }
}
