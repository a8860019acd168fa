/*
 * Drives the app's launch chain under Robolectric, with a local platform server recording what the
 * SDK sends. The first test walks the chain. The first splash asks for permissions and then starts
 * the second splash, which starts MainActivity. MainActivity, once its permission answer arrives,
 * adds a WebView to its content view that loads the game page, with a fragment tagged "load" still
 * attached. The second test starts MainActivity directly and drives the page's WebViewClient,
 * WebChromeClient and "JSModel" bridge by hand. The helpers read the server's newest command and
 * find the WebView among the content view's children.
 */
package com.melrolor.game.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsPromptResult;

import java.util.List;

import standin.PlatformServer;
import support.Fresh;
import support.MainLooper;
import support.Servers;

/** The launch chain: RH splash, QuickSDK splash, MainActivity logging in and loading the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Holds every command the SDK sent as a Gson array; last() reads the newest.
     */
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.platform();
        // Clears singletons left by earlier tests in this JVM and reruns the SDK's application
        // start, so each test begins as in a new process.
        Fresh.app();
    }

    @Test
    public void launcherOpensTheGamePageAfterLogin() throws Exception {
        // setup() runs create, start and resume, after which the splash's permission request is
        // visible on its shadow.
        Activity rhSplash = Robolectric.buildActivity(com.dalsabex.SplashActivity.class).setup().get();
        // Lets 5000 ms of main-looper time pass before the requested permissions are read.
        MainLooper.idleFor(5000);
        String[] asked = shadowOf(rhSplash).getLastRequestedPermission().requestedPermissions;
        // Robolectric does not answer permission requests itself, so the test grants exactly what
        // was asked and then calls onRequestPermissionsResult; an int array of zeros means
        // PERMISSION_GRANTED for every entry.
        shadowOf(rhSplash).grantPermissions(asked);
        rhSplash.onRequestPermissionsResult(123, asked, new int[asked.length]);
        // Robolectric records started intents instead of launching them, so each next activity is
        // built from the intent read here.
        Intent next = shadowOf(rhSplash).getNextStartedActivity();
        // The unqualified SplashActivity is the one in this package, a different class from the
        // com.dalsabex splash just built.
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        // Building from next passes on whatever extras the first splash put in the intent.
        Activity quickSplash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        MainLooper.idleFor(1500);
        next = shadowOf(quickSplash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the second splash's intent, so it gets whatever extras that
        // splash put in it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main).grantPermissions(permissions);
        // Request code 78 with both results 0 (granted); Game.start gives the SDK the same answer.
        main.onRequestPermissionsResult(78, permissions, new int[]{0, 0});

        // The WebView is added only after asynchronous work, so the test waits for it instead of
        // checking at once.
        MainLooper.idleUntil(() -> findWebView(main) != null);
        assertEquals("https://game.gamehub.example/h5/index.html", shadowOf(findWebView(main)).getLastLoadedUrl());
        // The "load" fragment is still attached here because no page finish has been reported; the
        // second test shows it removed after onPageFinished.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("load") != null);
    }

    @Test
    public void gamePageCallsReachTheSdkAndBackAsksToLeave() throws Exception {
        // Built without an intent, so both splashes are skipped.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main).grantPermissions(permissions);
        main.onRequestPermissionsResult(78, permissions, new int[]{0, 0});
        MainLooper.idleUntil(() -> findWebView(main) != null);
        final WebView page = findWebView(main);
        // Robolectric's WebView never really loads a page, so the client's onPageFinished is
        // called by hand with the last loaded URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        MainLooper.idleFor(10);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("load"));

        // The result from ShadowJsPromptResult.newInstance records a cancel(), which the assertion
        // below reads.
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        shadowOf(page).getWebChromeClient().onJsPrompt(page, shadowOf(page).getLastLoadedUrl(), "name?", "", prompt);
        // The prompt shows an alert dialog; its negative button must cancel the pending JavaScript
        // prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooper.idleFor(10);
        assertTrue(shadowOf(prompt).wasCancelled());

        // The object the activity registered under "JSModel"; calling it directly does what page
        // script calling that name would do.
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("JSModel");
        // reportData takes JSON text; in the server's record the req_type lands at index 1 and
        // role_id at index 3, which is why the wait and the assertion read those slots.
        bridge.reportData("{\"req_type\":\"role_upgrade\",\"role_id\":\"r5\"}");
        MainLooper.idleUntil(() -> last().get(1).getAsString().equals("role_upgrade"));
        assertEquals("r5", last().get(3).getAsString());

        bridge.switchAccount();
        // Switching account ends with a new WebView in the content view, so the wait compares
        // identity with the old page rather than checking for null.
        MainLooper.idleUntil(() -> findWebView(main) != null && findWebView(main) != page);

        // Back does not close the activity at once but shows a confirmation dialog, checked by its
        // message.
        main.onBackPressed();
        assertEquals("是否退出游戏?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private JsonArray last() {
        List<JsonArray> all = server.received();
        // An empty list makes the index -1 and get throws, so this is only meaningful once the
        // server has received a command.
        return all.get(all.size() - 1);
    }

    /**
     * Only direct children of android.R.id.content are scanned; a deeper WebView, or an activity
     * with no content view yet, gives null.
     */
    static WebView findWebView(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; content != null && i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }
}
