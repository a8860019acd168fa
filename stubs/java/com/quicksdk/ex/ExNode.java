package com.quicksdk.ex;

/** QuickSDK stand-in (a sign-in and billing service that can't be had): where an error arose. */
public enum ExNode {
    INIT,
    EXIT
}
