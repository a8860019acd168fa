/*
 * Static helpers that hash strings to lowercase hex MD5, format the current time, and check
 * whether another installed package shares the running app's first signing certificate. md5Mid16
 * builds on md5, which encodes through bytesToHex, and no state is kept between calls.
 */
package com.melrolor.group.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

    /**
     * Null or empty input, or a missing MD5 provider, comes back unchanged instead of hashed, and
     * the bytes use the platform default charset.
     */
    public static String md5(String text) {
        MessageDigest msgDigest = null;

        try {
            if (!TextUtils.isEmpty(text)) {
                msgDigest = MessageDigest.getInstance("MD5");
                msgDigest.update(text.getBytes());    //update the digest using the specified array of bytes
                text = bytesToHex(msgDigest.digest());    //complete the hash computation by calling thr method digest
            }
        } catch (NoSuchAlgorithmException e) {
            // Do nothing
        }
        return text;
    }

    public static String md5Mid16(String text) {
        String md5 = md5(text);
        if (!TextUtils.isEmpty(md5) && md5.length() > 24) {
            // Keeps characters 8 to 23 of a 32-character digest, which is 16 hex digits; unhashed
            // text from md5 that is longer than 24 characters is cut the same way.
            md5 = md5.substring(8, 24);
        }
        return md5;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hash = new StringBuilder("");
        String stmp = null;

        if (bytes != null && bytes.length > 0) {
            int len = bytes.length;
            for (int n = 0; n < len; n++) {
                // Masking with 0xFF turns a byte like -1 into 255, "ff", not a sign-extended
                // value; a byte like 10 gives "a" and gets a leading zero so every byte adds two
                // characters.
                stmp = Integer.toHexString(bytes[n] & 0xFF);
                if (stmp.length() < 2) {
                    hash.append(0);
                }
                hash.append(stmp);
            }
            return hash.toString();
        } else {
            return null;
        }
    }

    public static String currentTimeMillisString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String currentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA).format(new Date(System.currentTimeMillis()));
    }

    public static boolean checkSignature(Context context, String packageName) {
        boolean ret = false;
        if (context == null || packageName == null) {
            return ret;
        }
        try {
            // Any exception, such as for a package that is not installed, leaves the result false;
            // only the first signature of each package is compared, as a character string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                String signsAgent = packageInfo.signatures[0].toCharsString();
                // 获取自身签名，apk有多个签名时，可以先匹配第一个试试
                PackageInfo packageInfoMy = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (packageInfoMy != null && packageInfoMy.signatures != null && packageInfoMy.signatures.length > 0) {
                    String signsMy = packageInfoMy.signatures[0].toCharsString();
                    ret = signsAgent.equals(signsMy);
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }
}
