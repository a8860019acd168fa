/*
 * Receives the code and message that a commit call ends with.
 */
package com.dorrevik.antiaddiction;

public interface CommitCallback {
    void callback(int code, String msg);
}
