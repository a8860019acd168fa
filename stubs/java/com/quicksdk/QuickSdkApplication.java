package com.quicksdk;

import android.app.Application;

/** QuickSDK stand-in (a sign-in and billing service that can't be had): its application base. */
public class QuickSdkApplication extends Application {
}
