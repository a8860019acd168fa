/*
 * Writes Android log lines under one fixed tag, appending the caller's thread, class, method and
 * source position. Debug output depends on a process-wide static flag set through setDebug, while
 * error output is always written.
 */
package com.melrolor.group.crypto;

import android.util.Log;

public class SdkLog {

    private static final String LOG_TAG = "gzyx_sdk_group";

    private static boolean debug = false;

    public static void setDebug(boolean shouldDebug) {
        debug = shouldDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void logDebug(String log) {
        if (debug) {
            String message = log + getCallerInfo();
            // With the 14-character tag the limit is 1987 characters; longer debug messages are
            // logged as successive chunks of that size.
            int maxLength = 2001 - LOG_TAG.length();
            while (message.length() > maxLength) {
                Log.d(LOG_TAG, message.substring(0, maxLength));
                message = message.substring(maxLength);
            }
            Log.d(LOG_TAG, message);
        }

    }

    public static void logError(String errorLog) {
        Log.e(LOG_TAG, errorLog + getCallerInfo());
    }

    private static String getCallerInfo() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if (traceElements != null) {
            // Skips native frames and frames from Thread or SdkLog, so the first remaining frame
            // is the code that called the logger; if none remains, null is returned and shows as
            // "null" in the message.
            for (StackTraceElement traceElement : traceElements) {
                if (!traceElement.isNativeMethod()
                        && !traceElement.getClassName().equals(Thread.class.getName())
                        && !traceElement.getClassName().equals(com.melrolor.group.crypto.SdkLog.class.getName())) {
                    return "[ Thread:" + Thread.currentThread().getName() + ", " + traceElement.getClassName() + "." +
                            traceElement.getMethodName() +
                            "(" + traceElement.getFileName() + ":" + traceElement.getLineNumber() + ") ]";
                }
            }
        }
        return null;
    }
}
