/*
 * Callback for SDK init, login with a user name, errors and logout.
 */
package com.melrolor.group.listener;

public interface LoginCallback {
    void onInit();

    void onLogin(String username);

    void onError(int code, String reason);

    void onLogout();
}
