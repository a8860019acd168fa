/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as uppercase hex. The key string is first passed through AppUtil.md5 and padKey, and
 * the resulting bytes become the AES key. encrypt and decrypt build the key and IV the same way,
 * so text encrypted here decrypts here under the same key string.
 */
package com.melrolor.group.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Returns null instead of throwing when any step fails, for example when the md5 string's
     * bytes are not a valid AES key length; the stack trace is printed.
     */
    public static String encrypt(String key,String text){
        String enc=null;
        try{
            String strKey= AppUtil.md5(key);
            // With an empty pad, padKey returns the md5 string unchanged, so the key size is the
            // byte length of that string in the platform default charset.
            String pass=padKey(strKey,16,"");
            byte[] bb = aesEncrypt(pass.getBytes(), text.getBytes("utf-8"));
            enc=bytesToHex(bb);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  enc;
    }
    /**
     * Returns null on any failure, such as odd or non-hex input, a wrong key or bad padding.
     */
    public static String decrypt(String key,String hex){
        String dec=null;
        try{
            String strKey= AppUtil.md5(key);
            String pass=padKey(strKey,16,"");
            byte[] bb=aesDecrypt(pass.getBytes(),hexToBytes(hex));
            dec=new String(bb,"utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return dec;
    }

    /**
     * Repeatedly appends pad until the length reaches l; an empty pad or an already long enough
     * string skips the loop entirely.
     */
    private static String padKey(String strKey, int l, String pad) {
        int ll=strKey.length();
        if (ll<l && pad.length()>0){
            while (ll<l){
                StringBuffer sb=new StringBuffer();
                sb.append(strKey).append(pad);
                strKey=sb.toString();
                ll=strKey.length();
            }
        }
        return strKey;
    }

    private static byte[] aesEncrypt(byte[] password, byte[] message) throws Exception {
        SecretKey key = new SecretKeySpec(password, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a zero-filled array of one cipher block, and decryption builds the same one,
        // so equal plaintexts under one key give equal ciphertexts.
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[c.getBlockSize()]));
        return c.doFinal(message);
    }

    private static byte[] aesDecrypt(byte[] password, byte[] message) throws Exception {
        SecretKey key = new SecretKeySpec(password, "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[c.getBlockSize()]));
        return c.doFinal(message);
    }

    /**
     * Each pair of hex digits becomes one byte, upper or lower case. "FF" parses to 255, and the
     * cast turns it into -1. With an odd length, the last character is dropped.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = (byte) Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
        }
        return bts;
    }

    public static String bytesToHex(byte[] bts) {
        // A null array gives an empty string rather than throwing.
        if (null == bts)
            return "";
        StringBuffer sb = new StringBuffer(bts.length * 2);
        for (int i = 0; i < bts.length; i++) {
            appendHexByte(sb, bts[i]);
        }
        return sb.toString();
    }

    private static final String HEX_STRING = "0123456789ABCDEF";

    /**
     * The shift sign-extends negative bytes, so the mask is needed. For bt = -1 (0xFF), (bt >> 4)
     * & 0x0f = 15 and bt & 0x0f = 15, which appends "FF".
     */
    private static void appendHexByte(StringBuffer sb, byte bt) {
        sb.append(HEX_STRING.charAt((bt >> 4) & 0x0f)).append(
                HEX_STRING.charAt((int) (bt & 0x0f)));
    }

}
