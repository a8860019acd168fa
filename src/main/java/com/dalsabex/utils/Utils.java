package com.dalsabex.utils;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class Utils {

    public static boolean isFileExists(String path) {
        // A null path gives false. isFile is false for directories and for missing paths.
        return path != null && new File(path).isFile();
    }

    public static String getNativeLibraryDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * True when the space available in the directory is at least the given number of bytes.
     */
    public static boolean hasAvailableStorage(String dir, long bytes) {
        // The comparison is >=, so exactly the requested number of bytes counts as enough.
        return new StatFs(dir).getAvailableBytes() >= bytes;
    }
}
