package com.quicksdk.apiadapter;

import android.app.Activity;

/** QuickSDK stand-in (a sign-in and billing service that can't be had): a channel adapter. */
public interface ISdkAdapter {
    void init(Activity activity);

    String getSdkSubVersion();

    String getChannelSdkVersion();

    void checkUpdate(Activity activity);

    boolean isShowExitDialog();

    void exit(Activity activity);
}
