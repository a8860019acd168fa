/*
 * Drives the app from its launcher activity through each activity it starts in turn, then into the
 * game page's hooks. Each step waits on the paused main looper and, where the result comes from
 * elsewhere, on wall-clock time too. The server field is what last() reads to see which command
 * arrived most recently, and step numbers the screenshots in the order they were taken. Each
 * follow() needs the previous activity to have already started another, and answerPermissions only
 * sees the most recent request of the activity it is given.
 */
package com.melrolor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import standin.PlatformServer;

/**
 * The start: runs the app under Robolectric from the manifest's launcher, as a phone would, with
 * the platform server stand-in on this machine. It does only the host's part: it follows each
 * activity the app starts, answers the permission requests, delivers the game page's
 * page-finished event and calls JSModel as the page would, then presses back and confirms; the
 * app then ends the process. Each step is printed, with a PNG of the screen under target/start/.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppStart {
    private final File shots = new File("target/start");
    /**
     * Incremented before use, so the first screenshot is 01.
     */
    private int step;
    private PlatformServer server;

    @Test
    public void run() throws Exception {
        // The property is set before any activity is built, so no app code that runs at start can
        // come before it.
        server = new PlatformServer(PlatformServer.loadSettings("stubs/server/platform.properties")).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        shots.mkdirs();
        say("platform server stand-in on " + server.url());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first matching launcher is used; with no match, get(0) throws.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Activity activity = open(launch.setClassName(launch.getPackage(), launchers.get(0).activityInfo.name));
        // This moves the looper clock 4.5 s ahead, so posts delayed by up to that long run before
        // the screenshot and the permission check.
        idle(4500);
        shot(activity, "rh-splash");
        activity = answerPermissions(activity);
        activity = follow(activity);
        idle(1500);
        shot(activity, "quick-splash");
        final Activity main = follow(activity);
        shot(main, "main");
        answerPermissions(main);
        // With null as the old view, any WebView directly under the content view ends the wait.
        idleUntilWebView(main, null);
        WebView web = webView(main);
        say("logged in as user " + TYSDK.API.getUserID() + ", game page " + shadowOf(web).getLastLoadedUrl());
        shot(main, "loading");

        // Robolectric's WebView loads nothing, so the client gets page-finished only when it is
        // called by hand here.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle(100);
        // The cast throws ClassCastException if the main activity is not a support
        // FragmentActivity.
        say("page finished: loading view removed = " + (((android.support.v4.app.FragmentActivity) main)
                .getSupportFragmentManager().findFragmentByTag("load") == null));
        shot(main, "game");

        // This is the object registered with addJavascriptInterface under that name; if nothing
        // was registered it is null, and call() then fails.
        Object page = shadowOf(web).getJavascriptInterface("JSModel");
        call(page, "reportData", "{\"req_type\":\"enter_game_data\",\"user_id\":\"" + TYSDK.API.getUserID()
                + "\",\"role_id\":\"r1\",\"role_name\":\"hero\",\"role_level\":\"1\",\"server_id\":\"s1\",\"is_new\":\"1\"}");
        idleUntilServer("ar");
        say("role report reached the platform: " + server.received().get(server.received().size() - 1));

        // Clearing the log here means the loop below prints only lines logged from pay onward.
        ShadowLog.clear();
        // The current millis make the trade id differ on each run.
        call(page, "pay", "{\"trade_id\":\"T" + System.currentTimeMillis() + "\",\"user_id\":\"" + TYSDK.API.getUserID()
                + "\",\"role_id\":\"r1\",\"body\":\"60 gems\",\"total_fee\":\"6\",\"productid\":\"gem60\",\"game_server\":\"s1\"}");
        idleUntilServer("bm");
        // Unlike the waits above, running out of time here does not fail; the run goes on and
        // prints whatever was logged.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowLog.getLogsForTag("yueyou").isEmpty() && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("RhPlatform") || item.tag.equals("yueyou")) {
                say("  " + item.tag + ": " + item.msg);
            }
        }
        shot(main, "after-pay");

        call(page, "switchAccount");
        // Passing the current view makes the wait last until a different WebView instance replaces
        // it.
        idleUntilWebView(main, web);
        say("switched account, logged in again as user " + TYSDK.API.getUserID());
        shot(main, "switched");

        say("back key");
        main.onBackPressed();
        idle(100);
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        say("dialog: " + shadowOf(exit).getTitle() + " / " + shadowOf(exit).getMessage());
        shot(main, "exit-dialog");
        say("confirm: MainActivity ends the process");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Printed only if the click returns and the run is still alive after a second of looper
        // time.
        say("the app did not end the process");
    }

    /**
     * Grants every permission in the last request, both to the shadow and through the callback. If
     * there was no request, the activity comes back unchanged.
     */
    private Activity answerPermissions(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return activity;
        }
        say("permissions asked (" + request.requestCode + "): " + String.join(", ", request.requestedPermissions) + " -> granted");
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission is
        // reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle(100);
        return activity;
    }

    private Activity follow(Activity from) {
        // This takes the intent off Robolectric's queue, so a second follow() on the same activity
        // sees the next one or none.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getName() + " started no activity");
        }
        return open(next);
    }

    private Activity open(Intent intent) {
        try {
            say("start " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and makes the activity visible
            // before it is returned.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the public method with one String parameter per argument: pay with one argument looks
     * up pay(String). A different signature throws NoSuchMethodException.
     */
    private void call(Object page, String method, String... args) throws Exception {
        say("page calls JSModel." + method + "(" + String.join(", ", args) + ")");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = page.getClass().getMethod(method, types);
        m.invoke(page, (Object[]) args);
        idle(100);
    }

    private void idleUntilWebView(Activity activity, WebView old) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (webView(activity) == null || webView(activity) == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game page was not loaded");
            }
            idle(100);
            Thread.sleep(10);
        }
    }

    private void idleUntilServer(String cmd) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Only the newest request counts, so the wait also ends if the command was sent earlier
        // and nothing came after it.
        while (!last().equals(cmd)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + cmd + " request");
            }
            idle(100);
            Thread.sleep(10);
        }
    }

    private String last() {
        List<com.google.gson.JsonArray> all = server.received();
        // The first element of each received array is the command name; an empty list gives "",
        // which matches no command.
        return all.isEmpty() ? "" : all.get(all.size() - 1).get(0).getAsString();
    }

    /**
     * Only direct children of the content view are checked, so a WebView nested deeper is not
     * found.
     */
    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; content != null && i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A device draws each frame at the current time; a view drawn by hand keeps the last one's. */
    private static void frameTime(View root) throws Exception {
        // Reads hidden View fields by reflection. mAttachInfo is null while the view is detached,
        // and then nothing is set.
        java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        if (info != null) {
            java.lang.reflect.Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info, android.os.SystemClock.uptimeMillis());
        }
    }

    private void say(String text) {
        System.out.println("[start] " + text);
    }

    private void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        frameTime(root);
        // A view that is not laid out has size 0, and createBitmap rejects zero sizes, so each
        // side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            frameTime(top);
            // This centres the dialog: a 640x360 screen with a 400x200 dialog translates by (120,
            // 80).
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(shots, String.format("%02d-%s.png", ++step, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screen -> " + file.getPath());
    }
}
