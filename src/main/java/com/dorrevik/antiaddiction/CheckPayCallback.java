/*
 * Receives the code and message that a payment check ends with.
 */
package com.dorrevik.antiaddiction;

public interface CheckPayCallback {
    void callback(int code, String msg);
}
