/*
 * Runs TYChannel, the channel SdkInitializer creates at start, through TYSDK.API together with the
 * channel SDK's classes and the adapter behind it. Effects are checked through Robolectric's log,
 * toast and dialog shadows and the channel SDK's User singleton. Each test builds a Game, mostly
 * with start and login, which answer the permission request with code 78 and wait for initNotify
 * or loginNotify. logs keeps only debug messages of one tag, so assertions compare the text the
 * adapters log.
 */
package com.melrolor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.melrolor.group.api.TYSDK;
import com.quicksdk.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import support.Fresh;
import support.Game;
import support.MainLooper;
import support.Servers;

/** TYChannel on QuickSDK and the yueyou adapter, as the app joins them through TYSDK.API. */
@RunWith(RobolectricTestRunner.class)
public class QuickChannelTest {

    @Before
    public void setUp() throws Exception {
        Servers.platform();
        Fresh.app();
    }

    @Test
    public void initAsksPermissionsWithCode78AndInitsQuickSdkAfterTheAnswer() throws Exception {
        Game game = new Game();
        TYSDK.API.init(game.activity, game);
        TYSDK.API.onCreate(game.activity, null);
        // onCreate asks for permissions with request code 78.
        assertEquals(78, shadowOf(game.activity).getLastRequestedPermission().requestCode);
        MainLooper.idleFor(500);
        // Init is held back until the permission answer arrives, so no initNotify comes after 500
        // ms.
        assertNull(game.initCode);

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both results -1 (PERMISSION_DENIED); init still completes with code 0 after a refusal.
        TYSDK.API.onRequestPermissionsResult(game.activity, 78, permissions, new int[]{-1, -1});
        MainLooper.idleUntil(() -> game.initCode != null);
        assertEquals(Integer.valueOf(0), game.initCode);

        // With both permissions already granted, no request is made and init completes without any
        // answer being delivered.
        Game granted = new Game();
        shadowOf(granted.activity).grantPermissions(permissions);
        TYSDK.API.init(granted.activity, granted);
        TYSDK.API.onCreate(granted.activity, null);
        assertNull(shadowOf(granted.activity).getLastRequestedPermission());
        MainLooper.idleUntil(() -> granted.initCode != null);
    }

    @Test
    public void payTurnsTheOrderReplyIntoQuickSdkPaymentAnsweredUnpaid() throws Exception {
        Game game = new Game().start().login();
        // Clearing the log first means only lines from this pay are searched.
        ShadowLog.clear();
        // The order carries a productid, so it goes through to the channel SDK, where the payment
        // ends unpaid.
        TYSDK.API.pay(game.activity, order("6").put("productid", "gem60"));
        MainLooper.idleUntil(() -> logs("yueyou").contains("pay failed unpaid"));
        // The platform side logs trade id, body and fee, with "6" parsed to the float 6.0.
        assertTrue(logs("RhPlatform").contains("pay T1 gems 6.0"));

        // Without productid the pay is refused with a toast instead of reaching the channel SDK.
        TYSDK.API.pay(game.activity, order("6"));
        MainLooper.idleUntil(() -> "支付方式错误".equals(ShadowToast.getTextOfLatestToast()));

        // A total_fee of "six" cannot be parsed, giving a different toast.
        TYSDK.API.pay(game.activity, order("six").put("productid", "gem60"));
        MainLooper.idleUntil(() -> "支付数据错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void enterGameReportSetsQuickSdkRoleAsCreatedWhenNew() throws Exception {
        Game game = new Game().start();
        // is_new "1" marks the role as newly created in the channel SDK's User.
        JSONObject role = new JSONObject().put("req_type", "enter_game_data").put("role_name", "hero")
                .put("role_id", "r9").put("server_id", "s2").put("is_new", "1");
        TYSDK.API.reportData(game.activity, role);
        assertEquals("hero", User.getInstance().getGameRoleInfo().getGameRoleName());
        assertTrue(User.getInstance().isCreateRole());

        // put changes the same JSONObject in place, so this report resends every field but with
        // is_new "0" and a new name; the name updates and the created flag clears.
        TYSDK.API.reportData(game.activity, role.put("is_new", "0").put("role_name", "hero2"));
        assertEquals("hero2", User.getInstance().getGameRoleInfo().getGameRoleName());
        assertTrue(!User.getInstance().isCreateRole());
    }

    @Test
    public void switchAccountLogsOutTellsTheGameAndLogsInAgain() throws Exception {
        Game game = new Game().start().login();
        TYSDK.API.switchAccount(game.activity);
        MainLooper.idleUntil(() -> game.switchCode != null);
        assertEquals(Integer.valueOf(0), game.switchCode);
        // After a switch the user info is cleared; the following login shows the channel can log
        // in again.
        assertNull(TYSDK.API.getUserInfo());
        game.login();
    }

    @Test
    public void exitConfirmGoesThroughSdkAndAdapterToTheGame() throws Exception {
        Game game = new Game().start();
        TYSDK.API.exitGame(game.activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
        // The positive button of the exit dialog confirms, and the exit reaches the game with code
        // 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil(() -> game.exitCode != null);
        assertEquals(Integer.valueOf(0), game.exitCode);
    }

    @Test
    public void eachLifecycleEventReachesQuickSdkUnderItsOwnName() throws Exception {
        Game game = new Game().start();
        ShadowLog.clear();
        TYSDK.API.onStart(game.activity);
        TYSDK.API.onResume(game.activity);
        TYSDK.API.onPause(game.activity);
        TYSDK.API.onStop(game.activity);
        TYSDK.API.onRestart(game.activity);
        TYSDK.API.onDestroy(game.activity);
        // Each lifecycle call must log exactly its own name under the tag, in call order, with
        // nothing else in between.
        assertEquals("onStart,onResume,onPause,onStop,onRestart,onDestroy", String.join(",", logs("QuickSDK")));
    }

    private static JSONObject order(String fee) throws Exception {
        // user_id is read from TYSDK when the order is built, so it holds the logged-in user only
        // after login.
        return new JSONObject().put("trade_id", "T1").put("user_id", TYSDK.API.getUserID())
                .put("role_id", "r1").put("body", "gems").put("total_fee", fee).put("game_server", "s1");
    }

    private static List<String> logs(String tag) {
        // Only DEBUG-level messages are kept, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == Log.DEBUG).map(l -> l.msg)
                .collect(Collectors.toList());
    }
}
