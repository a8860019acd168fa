/*
 * Provides hashing and native signing or encryption entry points. Java-side helpers hex-encode
 * MessageDigest results for files, strings and byte arrays. The native methods rely on the
 * rh_encrypt library, which is loaded when the class initialises. signParamSafe cleans parameters
 * before passing them to the native signParam. loadSoFile swaps a library in through the native
 * unload and load calls, and getUDID caches the native getUdid result in a static field.
 */
package com.dalsabex.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

    /**
     * unload runs first on every call. If Utils.isFileExists reports soFile missing, the path
     * falls back to librh_dynamic.so inside Utils.getNativeLibraryDir(context), and the native
     * load result is returned as is.
     */
    public static boolean loadSoFile(Context context, String soFile) {
        unload();
        if (!Utils.isFileExists(soFile)) {
            String libDir = Utils.getNativeLibraryDir(context);
            File soLibFile = new File(libDir, "librh_dynamic.so");
            soFile = soLibFile.getAbsolutePath();
        }
        return load(soFile);
    }

    static {
        // Runs once when the class initialises, before any native method here can be called.
        System.loadLibrary("rh_encrypt");
    }

    /**
     * OR-ing 0x100 forces three hex digits so that substring(1, 3) keeps a zero-padded pair; byte
     * 0x0A becomes 0x10A, then "10a", then "0a". The output is lowercase with two characters per
     * byte.
     */
    private static String bytesToHex(byte[] md5Byte) {
        // 二进制转十六进制
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < md5Byte.length; i++) {
            hex.append(Integer.toHexString((md5Byte[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return hex.toString();
    }

    /**
     * Caches the value filled by getUDID; it stays null or empty until the native call returns
     * text.
     */
    private static String udid;

    /**
     * 文件Md5
     */
    public static String fileMd5(String path){
        // Returns null if MD5 is unavailable, the file cannot be opened, or a read fails;
        // otherwise it returns a 32-character lowercase hex digest.
        MessageDigest messageDigest =  null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        InputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[]buffer=new byte[8192];
        int length=-1;
        try {
            // Reads in 8192-byte chunks and feeds only the bytes actually read, so a short final
            // chunk is hashed correctly.
            while ((length = fis.read(buffer))>0) {
                messageDigest.update(buffer,0,length);
            }
            return  bytesToHex(messageDigest.digest());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            // fis is non-null here because a failed open already returned, so the stream is closed
            // on both the success and read-error paths.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * md5
     */
    public static String md5(String string) {
        // The lowercase name goes to MessageDigest.getInstance through encrypt, and an algorithm
        // the provider rejects yields null.
        return encryptString(string, "md5");
    }

    /**
     * sha
     */
    public static String sha(String string) {
        // The name "sha" is resolved by MessageDigest.getInstance; if no provider knows it, the
        // caught exception makes the result null.
        return encryptString(string, "sha");
    }

    /**
     * 本地加密算法
     */
    public static String encrypt(byte[] bytes, String method) {
        String cipherText = null;
        // Empty or null input gives null before any digest is built.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // A null or blank algorithm name defaults to MD5.
        if (method == null || method.trim().length() == 0) {
            method = "MD5";
        }
        try {
            // Any exception, such as an unknown algorithm name, is printed and leaves cipherText
            // null.
            MessageDigest digest = MessageDigest.getInstance(method);
            digest.reset();
            digest.update(bytes);
            byte[] cb = digest.digest();
            cipherText = bytesToHex(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipherText;
    }

    private static String encryptString(String string, String method) {
        String cipherText = null;
        // Null or whitespace-only strings are not hashed and return null; other strings are hashed
        // as UTF-8 bytes.
        if (string != null && string.trim().length() != 0) {
            try {
                cipherText = encrypt(string.getBytes("UTF-8"), method);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return cipherText;
    }

    /**
     * 过滤表情
     */
    public static String filterEmoji(String source) {
        if (!TextUtils.isEmpty(source)) {
            // In this Java regex, the first range covers surrogate pairs (code points above
            // U+FFFF) and the second covers lone surrogates, so both are removed. Null or empty
            // input is returned unchanged.
            return source.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        } else {
            return source;
        }
    }

    /**
     * 参数签名
     */
    public static String signParamSafe(Context context, String... params) {
        // Works on a copy so the caller's array is left as it was; a null or zero-length argument
        // list reaches signParam as a null array.
        if (params != null && params.length > 0) {

            String[] safeParam = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                // A parameter that EmojiUtil flags is signed as an empty string, and one longer
                // than 100 characters is cut to its first 100.
                if(EmojiUtil.containsEmoji(param)){
                    param = "";
                }else if (!TextUtils.isEmpty(param) && param.length() > 100) {
                    param = param.substring(0, 100);
                }
                safeParam[i] = param;
            }
            return signParam(context, safeParam);
        }
        return signParam(context, (String[]) null);
    }

    public static native String hashDeviceInfo(Context context);

    public static native String getDeviceStats(Context context);

    public static native String signParam(Context context, String... param);

    public static native String signParam2(Context context, String sn, int r, String... param);

    public static native String encryptBody(String content);

    public static native String decryptBody(String ency);

    public static String getUDID(Context context, String appId) {
        // The native call runs only while the cache is null or empty, so later calls return the
        // first non-empty result even if a different appId is passed.
        if (TextUtils.isEmpty(udid)) {
            udid = getUdid(context, appId);
        }
        return udid;
    }

    public static native String getUdid(Context context, String appId);

    public static native String getVersion();

    public static native String sdkEncrypt(String source, String key);
    public static native boolean load(String path);
    public static native void unload();
}
