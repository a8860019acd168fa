/*
 * Runs the whole account flow with plain Android dialogs: a username and password dialog for login
 * and registration, a web popup for payment, a confirm dialog on exit and a floating button for
 * switching accounts. Results go back through the ResultCallback set in init2, which must run
 * first because pay2 builds its popup on the activity stored there. After a successful login the
 * floating button appears; tapping it runs switchAccount, which removes the button and reports
 * through onError.
 */
package com.melrolor.group.plugin2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.PlatformApi;
import com.melrolor.group.crypto.AppUtil;
import com.melrolor.group.crypto.SdkLog;
import com.melrolor.group.listener.DataCallback;
import com.melrolor.group.listener.LoginCallback;
import com.melrolor.group.listener.ResultCallback;
import com.melrolor.group.popup.FloatingView;
import com.melrolor.group.popup.WebPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPlugin extends BasePlugin {
    /**
     * Created after each successful login; tapping it switches account.
     */
    private FloatingView floatButton;
    private WebPopup webDialog;
    /**
     * The activity given to init2; pay2 attaches its popup here rather than to its own argument.
     */
    private Activity activity;

    @Override
    public void init2(Activity activity, ResultCallback callback) {
        super.init2(activity, callback);
        this.activity = activity;
        // Reports status 0 right away, because this plugin has no setup step that can fail.
        getCallback().onStatus(0);
    }

    private void showFloatButton(final Activity activity) {
        floatButton = new FloatingView(activity, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAccount(activity);
            }
        });
    }

    private void hideFloatButton() {
        if (floatButton != null) {
            floatButton.removeFromWindow();
        }
    }

    @Override
    public void switchAccount(Activity activity) {
        super.switchAccount(activity);

        hideFloatButton();
        // Account switching is reported through onError with code 0, after the button has been
        // removed.
        getCallback().onError(0);
    }

    @Override
    public void login2(final Activity activity) {
        // No network step runs before the dialog; all server calls start from its buttons.
        showLoginDialog(activity);
    }

    @Override
    public void pay2(final Activity activity, JSONObject orderInfo) {
        // A new popup is made for each payment, and it loads a page only once submitPayment
        // returns a URL.
        webDialog = new WebPopup(this.activity);

        // 获取支付链接
        PlatformApi.submitPayment(orderInfo, new LoginCallback() {
            @Override
            public void onInit() {
            }

            @Override
            public void onLogout() {
            }

            @Override
            public void onLogin(String url) {
                // Here onLogin carries the payment page URL, not a login result.
                webDialog.loadUrl(url);
            }

            @Override
            public void onError(int code, String msg) {
                // A failure only shows the server's message; the ResultCallback is not told.
                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void exitGame(Activity activity) {
        super.exitGame(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("是否要退出游戏")
                .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Quitting reports onCancel(0) and staying reports onCancel(-1); the
                        // dialog is cancelable, and closing it with back reports nothing.
                        getCallback().onCancel(0);
                    }})
                .setPositiveButton("继续游戏", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        getCallback().onCancel(-1);
                    }});

        builder.create().show();
    }

    private void showLoginDialog(final Activity activity) {
        // The fields come prefilled, so tapping a button sends these values unless the user edits
        // them.
        final EditText userInput = new EditText(activity);
        userInput.setHint("请输入用户名");
        userInput.setText("tt123");
        final EditText passInput = new EditText(activity);
        passInput.setHint("请输入密码");
        passInput.setText("123456");

        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(passInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("注册/登录");
        builder.setView(layout);
        // Not cancelable, and each failure path below opens a fresh dialog, so the user stays in
        // this flow until login or registration succeeds.
        builder.setCancelable(false);

        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String username = userInput.getText().toString();
                String password = passInput.getText().toString();
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    try {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("user_name", username);
                        // Only the MD5 of the password is sent; is_login "1" marks a login, and
                        // registration below sends "0" through the same call.
                        userInfo.put("user_password", AppUtil.md5(password));
                        userInfo.put("is_login", "1");
                        PlatformApi.loginWithPassword(userInfo, new DataCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // The login data goes to the game with status 0, and then the
                                // floating button appears.
                                getCallback().onStatusWithData(0, data);
                                showFloatButton(activity);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                                // Builder buttons close the dialog on click, so it is rebuilt to
                                // let the user try again.
                                showLoginDialog(activity);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error is shown with its message, and the dialog reopens.
                        Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(), Toast.LENGTH_LONG).show();

                        showLoginDialog(activity);
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空", Toast.LENGTH_LONG).show();

                    showLoginDialog(activity);
                }
            }
        });

        builder.setNeutralButton("注册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String username = userInput.getText().toString();
                String password = passInput.getText().toString();
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    try {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("user_name", username);
                        userInfo.put("user_password", AppUtil.md5(password));
                        // The same request as login but with is_login "0"; on success the new
                        // account is treated as logged in.
                        userInfo.put("is_login", "0");
                        PlatformApi.loginWithPassword(userInfo, new DataCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                getCallback().onStatusWithData(0, data);
                                showFloatButton(activity);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                // Registration failures prefix the server message, so the user can
                                // tell them apart from login errors.
                                Toast.makeText(activity.getApplicationContext(), "注册失败" + msg, Toast.LENGTH_LONG).show();

                                showLoginDialog(activity);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(), "数据输入错误" + e.getMessage(), Toast.LENGTH_LONG).show();

                        showLoginDialog(activity);
                    }
                } else {
                    // 密码为 "test" 时打开调试模式
                    if(!TextUtils.isEmpty(password) && password.equals("test")) {
                        SdkCache.CACHE.putSetting("key_debug", "1");
                        SdkLog.setDebug(true);
                    }

                    Toast.makeText(activity.getApplicationContext(), "用户名或密码不能为空", Toast.LENGTH_LONG).show();

                    showLoginDialog(activity);
                }
            }
        });

        builder.create().show();
    }
}
