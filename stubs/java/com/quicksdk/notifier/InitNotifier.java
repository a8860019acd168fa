package com.quicksdk.notifier;

/** QuickSDK stand-in (a sign-in and billing service): the InitNotifier callback. */
public interface InitNotifier {
    void onSuccess();
    void onFailed(String message, String trace);
}
