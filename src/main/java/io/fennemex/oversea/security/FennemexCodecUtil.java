/*
 * Wraps native codec routines: text becomes UTF-8 bytes before the native call, native byte
 * results are turned back into text, and empty input or failure gives an empty string.
 */
package io.fennemex.oversea.security;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class FennemexCodecUtil {

  public static final int TYPE_SDK = 1;
  public static final int TYPE_CUSTOMER = 3;

  private FennemexCodecUtil() {

  }

  static {
    // Runs once, when the class is first initialised; if the library cannot be found, loading
    // throws and no method here can be used.
    System.loadLibrary("FennemexCodec-1.0");
  }


  public static String encrypt(int businessType, String text) {
    byte[] textBytes;
    if (TextUtils.isEmpty(text)) {
      return "";
    }
    try {
      textBytes = text.getBytes("UTF-8");

      return encryptByte(businessType, textBytes);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return "";
  }


  public static String decrypt(int businessType,String encrypted) {
    if (TextUtils.isEmpty(encrypted)) {
      return "";
    }

    byte[] b = decryptByte(businessType,encrypted);

    // A null or zero-length native result also yields an empty string, so callers cannot tell it
    // apart from empty input.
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

  public static native byte[] decryptByte(int businessType, String encrypted);

  public static native String encryptByte(int businessType, byte[] raw);

  /**
   * Varargs lets callers pass any number of values, including none, as one array.
   */
  public static native String signParam(int businessType,String... value);

  public static native String getVersion();


}
