package io.fennemex.oversea.security;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class FennemexCodecUtil {

  public static final int TYPE_SDK = 1;
  public static final int TYPE_CUSTOMER = 3;

  private FennemexCodecUtil() {

  }

  static {
    // The native library loads when the class is first used, so the native methods below can be
    // called from then on; if loading fails, the class fails to initialize.
    System.loadLibrary("FennemexCodec-1.0");
  }


  public static String encrypt(int bussinessType, String estr) {
    byte[] resultBytes;
    // Null or empty input returns "" without calling native code, so an empty result is ambiguous.
    if (TextUtils.isEmpty(estr)) {
      return "";
    }
    try {
      resultBytes = estr.getBytes("UTF-8");

      String result = encryptByte(bussinessType, resultBytes);
      return result;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "";
  }


  public static String decrypt(int bussinessType,String estr) {
    if (TextUtils.isEmpty(estr)) {
      return "";
    }

    byte[] b = decryptByte(bussinessType,estr);

    // A null or empty native result, or a failed UTF-8 decode, also yields "".
    if (b != null && b.length != 0) {
      try {
        return new String(b, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  public static native byte[] decryptByte(int bussinessType, String password);

  public static native String encryptByte(int bussinessType, byte[] raw);

  public static native String signParam(int bussinessType,String... value);

  public static native String getVersion();


}
