package com.quicksdk.notifier;

/** QuickSDK stand-in (a sign-in and billing service): the PayNotifier callback. */
public interface PayNotifier {
    void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams);
    void onCancel(String cpOrderID);
    void onFailed(String cpOrderID, String message, String trace);
}
