/*
 * Resolves Android resource ids by name for three resource types, each public method passing a
 * fixed type string to getIdentifier.
 */
package com.dalsabex.utils;

import android.content.Context;

/**
 * Looks resources up by name in the context's package; 0 when absent.
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    /**
     * Resources.getIdentifier looks the name up on every call, unlike a compiled R constant, so
     * callers on hot paths may want to keep the result.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
