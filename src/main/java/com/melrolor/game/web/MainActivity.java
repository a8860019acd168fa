/*
 * Game activity that connects BaseActivity and the JavaScript bridge to TYSDK.API. It forwards
 * each lifecycle and result callback to the SDK and starts login one second after the first init
 * notification. It loads the game_url from the login result into the web view and passes pay,
 * reportData and switchAccount requests on to the SDK. A static field lets only one instance stay
 * alive, and the SDK's exit result ends the process.
 */
package com.melrolor.game.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements TYCallback {

    /**
     * Static, so both outlive any one instance: activeActivity records the first instance, and
     * initialized stays true after the first initNotify.
     */
    private static Activity activeActivity = null;
    private static boolean initialized = false;

    /**
     * Created on the main thread without a looper argument, so it handles messages on the main
     * looper; message 1 triggers login.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    login();
                    break;
            }
        }
    };

    private int getLayoutId(Context activity, String name) {
        int id = 0;
        try {
            id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    protected View createContentView() {
        // The layout is looked up by name; BaseActivity makes this view the content and logs in
        // when it is tapped.
        return LayoutInflater.from(this).inflate(getLayoutId(this, "activity_main"), null);
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after BaseActivity's setup; any instance other than the recorded one finishes
        // without initializing the SDK.
        if (activeActivity != null) {
            if (!activeActivity.equals(this)) {
                finish();
                return;
            }
        }
        activeActivity = this;

        // 初始化
        TYSDK.API.init(this, this);
        TYSDK.API.onCreate(this, savedInstanceState);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void login() {
        TYSDK.API.login(this);
    }

    @Override
    public void pay(String params) {
        try {
            // Malformed JSON is only printed, and no payment starts.
            JSONObject obj = new JSONObject(params);
            TYSDK.API.pay(this, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportData(String params) {
        try {
            TYSDK.API.reportData(getApplicationContext(), new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void switchAccount() {
        TYSDK.API.switchAccount(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TYSDK.API.onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TYSDK.API.onNewIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TYSDK.API.onStart(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TYSDK.API.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TYSDK.API.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the activity; exitGame with ret 0 does.
        TYSDK.API.exitGame(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TYSDK.API.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TYSDK.API.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TYSDK.API.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // super runs first, so BaseActivity destroys the web view before the SDK is notified.
        super.onDestroy();
        TYSDK.API.onDestroy(this);
    }

    @Override
    public void initNotify(int ret) {
        if (!initialized) {
            initialized = true;
            // Message 1 is delivered after 1000 ms and calls login.
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * optString gives an empty string if game_url is missing; loadPage clears the container and
     * shows the loading overlay.
     */
    @Override
    public void loginNotify(int ret, JSONObject params) {
        // 登录成功后直接加载游戏主页
        loadPage(params.optString("game_url"));
    }

    @Override
    public void switchAccountNotify(int ret) {
        //游戏中加载切换账号回调的处理
        destroyWebView();
        TYSDK.API.login(this);
    }

    @Override
    public void payNotify(int ret, JSONObject params) {
    }

    @Override
    public void exitGame(int ret) {
        // Only ret 0 exits: finish runs first, then System.exit ends the whole process.
        if (ret == 0) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void realNameNotify(int ret, JSONObject params) {

    }
}
