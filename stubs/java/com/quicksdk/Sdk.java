package com.quicksdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quicksdk.apiadapter.ISdkAdapter;

/**
 * QuickSDK stand-in (a sign-in and billing service that can't be had): init loads the packaged
 * channel adapter and starts it; exit goes to the adapter. The lifecycle calls have no channel
 * work to do here and are logged under the tag "QuickSDK" with their own names.
 */
public class Sdk {
    static final String TAG = "QuickSDK";
    private static final String ADAPTER = "com.quicksdk.apiadapter.yueyou.SdkAdapter";
    private static final Sdk INSTANCE = new Sdk();

    private ISdkAdapter adapter;

    public static Sdk getInstance() {
        return INSTANCE;
    }

    ISdkAdapter getAdapter() {
        if (adapter == null) {
            try {
                adapter = (ISdkAdapter) Class.forName(ADAPTER).getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("channel adapter missing: " + ADAPTER, e);
            }
        }
        return adapter;
    }

    public void init(Activity activity, String productCode, String productKey) {
        Log.d(TAG, "init " + productCode);
        getAdapter().init(activity);
    }

    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        getAdapter().exit(activity);
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }
}
