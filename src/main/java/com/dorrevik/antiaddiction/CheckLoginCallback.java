/*
 * Receives the code and message that a login check ends with.
 */
package com.dorrevik.antiaddiction;

public interface CheckLoginCallback {
    void callback(int code, String msg);
}
