/*
 * Results the game receives from the SDK; codes are 0 for success and -1 for failure, and login,
 * payment and real-name results also carry JSON data.
 */
package com.melrolor.group.api;

import org.json.JSONObject;

public interface TYCallback {
    int CODE_SUCCESS = 0;
    int CODE_FAILURE = -1;

    void initNotify(int code);
    void loginNotify(int code, JSONObject params);
    void payNotify(int code, JSONObject params);
    void realNameNotify(int code, JSONObject params);
    void switchAccountNotify(int code);
    void exitGame(int code);
}
