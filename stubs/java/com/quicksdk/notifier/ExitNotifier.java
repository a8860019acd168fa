package com.quicksdk.notifier;

/** QuickSDK stand-in (a sign-in and billing service): the ExitNotifier callback. */
public interface ExitNotifier {
    void onSuccess();
    void onFailed(String message, String trace);
}
