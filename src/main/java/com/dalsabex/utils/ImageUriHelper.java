/*
 * Builds and recognises string URIs for package, asset, file and drawable sources by writing or
 * checking a scheme prefix. The is-checks compare plain case-sensitive prefixes and suffixes, and
 * return false for null or empty input. getResDrawableId reverses getResDrawableUri by parsing the
 * text after "//".
 */
package com.dalsabex.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class ImageUriHelper {

    public static String getPackageNameUri(String packageName) {
        StringBuilder builder = new StringBuilder("package");
        builder.append("://");
        builder.append(packageName);
        return builder.toString();
    }

    public static boolean isPackageNameUri(String uri) {
        return !TextUtils.isEmpty(uri) && uri.startsWith("package://");
    }

    public static String getAssetFileUri(String assetFileName) {
        StringBuilder builder = new StringBuilder("asset");
        builder.append("://");
        builder.append(assetFileName);
        return builder.toString();
    }

    public static boolean isAssetFileUri(String assetFileUri) {
        return !TextUtils.isEmpty(assetFileUri) && assetFileUri.startsWith("asset://");
    }

    public static String getFileUri(String filePath) {
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        return uri.toString();
    }

    public static boolean isFileUri(String fileUri) {
        return !TextUtils.isEmpty(fileUri) && fileUri.startsWith("file://");
    }

    public static boolean isApkUri(String fileUri) {
        // The suffix check is case-sensitive, so a path ending in ".APK" is not matched.
        return isFileUri(fileUri) && fileUri.endsWith(".apk");
    }

    public static boolean isZipOrDpkUri(String fileUri) {
        return isFileUri(fileUri) && (fileUri.endsWith(".dpk") || fileUri.endsWith(".zip"));
    }

    public static String getResDrawableUri(int drawableId) {
        StringBuilder builder = new StringBuilder("drawable");
        builder.append("://");
        builder.append(drawableId);
        return builder.toString();
    }

    public static boolean isResDrawableUri(String resDrawableUri) {
        return !TextUtils.isEmpty(resDrawableUri) && resDrawableUri.startsWith("drawable://");
    }

    public static int getResDrawableId(String resDrawableUri) {
        try {
            return Integer.parseInt(getSchemeSpecificPart(resDrawableUri));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getSchemeSpecificPart(String uri) {
        // Returns the text after the first "//". If there is no "//", indexOf gives -1 and the
        // result is the whole string minus its first character.
        return uri.substring(uri.indexOf("//") + 2);
    }
}
