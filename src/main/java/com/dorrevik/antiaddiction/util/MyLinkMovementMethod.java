/*
 * Hands out one lazily created instance of a LinkMovementMethod subclass that adds no behaviour of
 * its own.
 */
package com.dorrevik.antiaddiction.util;

import android.text.method.LinkMovementMethod;

public class MyLinkMovementMethod extends LinkMovementMethod {
    private static MyLinkMovementMethod instance;

    public static MyLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new MyLinkMovementMethod();
        }
        return instance;
    }
}
