/*
 * Records each TYCallback notification in public fields, which tests poll through
 * MainLooper.idleUntil; payNotify and realNameNotify are ignored. start and login return this so
 * calls chain, and tests call start before login because start does init and the permission
 * answer.
 */
package support;

import android.Manifest;
import android.app.Activity;

import com.melrolor.group.api.TYCallback;
import com.melrolor.group.api.TYSDK;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** The game's side of TYSDK: an activity that starts the SDK and records what it is told. */
public class Game implements TYCallback {
    public final Activity activity;
    /**
     * Stays null until initNotify, so "not yet told" differs from code 0.
     */
    public Integer initCode;
    public Integer loginCode;
    public JSONObject loginParams;
    /**
     * Counts notifications so a wait can detect a new login even when loginCode is already set.
     */
    public int logins;
    public Integer switchCode;
    public Integer exitCode;

    public Game() {
        // A plain Activity taken through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** TYSDK.init and onCreate as the game calls them, with the permission answer the player gives. */
    public Game start() throws Exception {
        TYSDK.API.init(activity, this);
        TYSDK.API.onCreate(activity, null);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity).grantPermissions(permissions);
        // Grants both permissions and answers with request code 78 and both results 0, which lets
        // init finish.
        TYSDK.API.onRequestPermissionsResult(activity, 78, permissions, new int[]{0, 0});
        MainLooper.idleUntil(() -> initCode != null);
        return this;
    }

    public Game login() throws Exception {
        // Snapshot taken before the call, so only a login notification caused by this call ends
        // the wait.
        int before = logins;
        TYSDK.API.login(activity);
        MainLooper.idleUntil(() -> logins > before);
        return this;
    }

    @Override
    public void initNotify(int code) {
        initCode = code;
    }

    @Override
    public void loginNotify(int code, JSONObject params) {
        loginCode = code;
        loginParams = params;
        logins++;
    }

    @Override
    public void payNotify(int code, JSONObject params) {
    }

    @Override
    public void realNameNotify(int code, JSONObject params) {
    }

    @Override
    public void switchAccountNotify(int code) {
        switchCode = code;
    }

    @Override
    public void exitGame(int code) {
        exitCode = code;
    }
}
