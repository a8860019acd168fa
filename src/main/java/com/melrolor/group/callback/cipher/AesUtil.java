package com.melrolor.group.callback.cipher;

import android.text.TextUtils;
import android.util.Base64;

import com.melrolor.group.cache.SdkCache;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with 16-character keys and IVs, Base64 text. A message under the device credential
 * ("dev_ck") carries its IV as its first 16 characters.
 */
public class AesUtil {
    /**
     * Sixty-two ASCII letters and digits, each one UTF-8 byte, so randomString(16) gives exactly
     * the 16 bytes that cipher() needs for an IV or an AES-128 key.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String encrypt(String key, String iv, String text) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Returns null when the text can't be opened with this key and IV.
     */
    public static String decrypt(String key, String iv, String text) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or IV, and bad padding all end here as null.
            return null;
        }
    }

    /**
     * Encrypts under the device credential with a fresh IV, which leads the result.
     */
    public static String encrypt(String text) throws Exception {
        String iv = randomString(16);
        // The IV goes in front of the Base64 text as its first 16 characters; decrypt(String)
        // splits the text at that same offset.
        return iv + encrypt(SdkCache.CACHE.get("dev_ck"), iv, text);
    }

    /**
     * Opens a reply under the device credential; null when there is none or the text is not one.
     */
    public static String decrypt(String text) {
        String key = SdkCache.CACHE.get("dev_ck");
        // Text of 16 characters or fewer holds an IV and no ciphertext, so it is not treated as a
        // reply.
        if (TextUtils.isEmpty(key) || text == null || text.length() <= 16) {
            return null;
        }
        return decrypt(key, text.substring(0, 16), text.substring(16));
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key and IV are used as their UTF-8 bytes. The IV must be 16 bytes and the key 16, 24
        // or 32 bytes, or init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
