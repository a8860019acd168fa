package com.melrolor.group.callback.cipher;

/**
 * Body of the credential requests: the one-off key and IV travel in front of the AES/CBC text, so
 * that the platform can open it and answer under the same pair.
 */
public class RequestCrypto {

    public static String encrypt(String key, String iv, String text) throws Exception {
        // Nothing separates the key, the IV and the ciphertext; only their lengths mark where each
        // part ends.
        return key + iv + AesUtil.encrypt(key, iv, text);
    }
}
