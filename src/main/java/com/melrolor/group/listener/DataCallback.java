/*
 * Generic callback delivering either a typed result or an error code with a message.
 */
package com.melrolor.group.listener;

public interface DataCallback<T> {

    void onSuccess(T data);

    void onFailure(int errCode, String err);
}
