/*
 * Guesses whether the app runs on an emulator by matching fixed patterns against android.os.Build
 * fields.
 */
package com.dorrevik.antiaddiction.util;

import android.content.Context;
import android.os.Build;

/**
 * Tells known emulators by their Build fields.
 */
public class FindEmulator {

    public static boolean isEmulator(Context context) {
        // Any one match gives true; the BRAND test counts only when DEVICE also starts with
        // generic, and a device matching none of these gives false.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
