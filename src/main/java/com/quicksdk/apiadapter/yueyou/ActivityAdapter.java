/*
 * Declares a single public constant string, TAG, and nothing else.
 */
package com.quicksdk.apiadapter.yueyou;

public class ActivityAdapter {
    public static final String TAG = "yueyou";
}
