/*
 * Exercises DialogPlugin as the SDK's channel, swapped into SdkInitializer's instance by
 * reflection before TYSDK.API.init so init and every later call go through it. A Game records the
 * notifications. Login shows a titled alert dialog with two EditText fields. A registration there
 * leads to loginNotify and a FloatingView on the window whose tap switches account. Pay opens a
 * WebPopup whose WebView loads the payment URL, and exit shows a confirmation dialog. Because
 * SdkInitializer's instance outlives a test, tearDown puts the packaged channel back.
 */
package com.melrolor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.plugin2.BasePlugin;
import com.melrolor.group.plugin2.DialogPlugin;
import com.melrolor.group.popup.FloatingView;
import com.melrolor.group.popup.WebPopup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.Fresh;
import support.Game;
import support.MainLooper;
import support.Servers;

/** The fallback channel that SdkInitializer creates when no channel class is packaged. */
@RunWith(RobolectricTestRunner.class)
public class DialogPluginTest {
    /**
     * The channel SdkInitializer created during Fresh.app, kept so tearDown can restore it.
     */
    private BasePlugin packaged;
    private DialogPlugin plugin;
    private Game game;

    @Before
    public void setUp() throws Exception {
        Servers.platform();
        Fresh.app();
        // Read before the swap below, otherwise the packaged channel would be lost.
        packaged = SdkInitializer.getInstance.getChannel();
        plugin = new DialogPlugin();
        Fresh.set(SdkInitializer.getInstance, "channel", plugin);
        game = new Game();
        TYSDK.API.init(game.activity, game);
        // Waits for initNotify, which proves init reached the swapped-in plugin.
        MainLooper.idleUntil(() -> game.initCode != null);
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test fails, so a later test never inherits the DialogPlugin.
        Fresh.set(SdkInitializer.getInstance, "channel", packaged);
    }

    @Test
    public void registerThroughLoginDialogThenFloatingButtonSwitchesAccount() throws Exception {
        TYSDK.API.login(game.activity);
        AlertDialog dialog = loginDialog();
        // Only the first field is filled, with a name made unique per run by nanoTime, so a
        // repeated registration cannot collide with an earlier one.
        fields(dialog)[0].setText("player" + System.nanoTime());
        // The neutral button is the register path; loginParams then carries is_register true.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MainLooper.idleUntil(() -> game.logins == 1);
        assertTrue(game.loginParams.getBoolean("is_register"));

        // The floating button is not in the activity's layout but added to its WindowManager, so
        // it is found among the window's views.
        FloatingView button = (FloatingView) windowViews().stream()
                .filter(v -> v instanceof FloatingView).findFirst().get();
        // A down and an up at the same point 10 ms apart make a tap rather than a drag; the tap
        // leads to switchAccountNotify with code 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Integer.valueOf(0), game.switchCode);
    }

    @Test
    public void emptyFieldsAreRefusedAndTheDialogReturns() throws Exception {
        TYSDK.API.login(game.activity);
        AlertDialog dialog = loginDialog();
        // Emptying the second field and pressing positive must refuse login: a toast appears and a
        // new login dialog with the same title replaces the old one.
        fields(dialog)[1].setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("注册/登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void payLoadsThePaymentPageInTheWebPopup() throws Exception {
        // trade_id and total_fee become the popup URL's query, here trade_id=T100 and fee=6,
        // checked by the URL's ending.
        TYSDK.API.pay(game.activity, new JSONObject().put("trade_id", "T100").put("total_fee", "6"));
        MainLooper.idleUntil(() -> popupUrl() != null);
        assertTrue(popupUrl().endsWith("/pay?trade_id=T100&fee=6"));
    }

    @Test
    public void exitDialogQuitsTheGame() throws Exception {
        TYSDK.API.exitGame(game.activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否要退出游戏", shadowOf(dialog).getTitle().toString());
        // The negative button of the exit dialog is the one that quits, giving exitGame code 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooper.idleFor(100);
        assertEquals(Integer.valueOf(0), game.exitCode);
    }

    /**
     * Returns null while no WebPopup is attached, so idleUntil can poll it; the popup's child 0 is
     * taken to be its WebView.
     */
    private String popupUrl() {
        for (View view : windowViews()) {
            if (view instanceof WebPopup) {
                WebView web = (WebView) ((ViewGroup) view).getChildAt(0);
                return shadowOf(web).getLastLoadedUrl();
            }
        }
        return null;
    }

    private java.util.List<View> windowViews() {
        // ShadowWindowManagerImpl lists the views added through addView on this activity's window
        // manager.
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(game.activity.getWindowManager());
        return windows.getViews();
    }

    /**
     * The latest dialog may be missing or another dialog while the plugin works, so this waits for
     * one with the login title.
     */
    private static AlertDialog loginDialog() throws Exception {
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "注册/登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Depends on the dialog's custom view being a LinearLayout with the first field at 0 and the
     * second at 1.
     */
    private static EditText[] fields(AlertDialog dialog) {
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        return new EditText[]{(EditText) layout.getChildAt(0), (EditText) layout.getChildAt(1)};
    }
}
