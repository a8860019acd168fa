package com.quicksdk.ex;

import android.util.Log;

/** QuickSDK stand-in (a sign-in and billing service that can't be had): logs a reported error. */
public class ExCollector {
    public static void reportError(Throwable error, ExNode node) {
        Log.e("QuickSDK", "error at " + node, error);
    }
}
