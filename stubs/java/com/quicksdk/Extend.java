package com.quicksdk;

/**
 * QuickSDK stand-in (a sign-in and billing service that can't be had): the channel type of the
 * one packaged channel adapter.
 */
public class Extend {
    private static final int CHANNEL_TYPE = 1;
    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    public int getChannelType() {
        return CHANNEL_TYPE;
    }
}
