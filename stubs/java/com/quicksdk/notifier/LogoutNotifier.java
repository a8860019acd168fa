package com.quicksdk.notifier;

/** QuickSDK stand-in (a sign-in and billing service): the LogoutNotifier callback. */
public interface LogoutNotifier {
    void onSuccess();
    void onFailed(String message, String trace);
}
