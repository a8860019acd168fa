/*
 * Reads a system property by reflection on the hidden SystemProperties class and returns the
 * number after its last comma as the notch height; any failure, or a value with no comma, gives 0.
 */
package com.melrolor.game.web;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class NotchHelper {

    /**
     *  异形屏屏幕高度 OPPO系列
     * */
    public static int getNotchHeight() {
        int mNotchHeight = 0;

        try {
            Class<?> mClass = Class.forName("android.os.SystemProperties");
            Method mGetMethod = mClass.getMethod("get",String.class);
            String s = (String) mGetMethod.invoke(null,"ro.oppo.screen.heteromorphism");
            if(!TextUtils.isEmpty(s) && s.contains(",")){
                String mBit[] = s.split(",");
                // Example: a value of "x,y,80" parses to 80.
                String mHeight = mBit[mBit.length-1];
                mNotchHeight = Integer.parseInt(mHeight);
            }

        } catch (Exception e) {
        }

        return mNotchHeight;
    }
}
