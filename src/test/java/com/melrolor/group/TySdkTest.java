/*
 * Calls TYSDK.API and the classes below it (ApiClient, SdkCache, CrashHandler, PluginManager) as
 * the game does. A local PlatformServer records each command it receives as a JSON array whose
 * index 0 is the command name, and it counts credential fetches. Tests read those records through
 * lastCommand and lastOf, or poll them inside MainLooper.idleUntil. setUp starts that server and
 * reruns Fresh.app, so config, cache and channel are rebuilt for each test. Some tests point
 * ApiClient at another address through its system property to reach a failing or different server.
 */
package com.melrolor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.melrolor.group.api.TYSDK;
import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.core.SdkInitializer;
import com.melrolor.group.crypto.CrashHandler;
import com.melrolor.group.plugin.PluginManager;
import com.melrolor.plugin.ad.IconPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import standin.PlatformServer;
import support.Fresh;
import support.Game;
import support.MainLooper;
import support.Servers;

/** TYSDK.API as the game calls it, against the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TySdkTest {
    private PlatformServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Servers.platform();
        app = Fresh.app();
    }

    @Test
    public void applicationStartReadsConfigAndChannelAndCrashHandlerWritesReport() throws Exception {
        // Game and channel ids come from config read during the application start that Fresh.app
        // reruns.
        assertEquals("1001", ApiClient.API.getGameId());
        assertEquals("2001", ApiClient.API.getChannelId());
        assertTrue(SdkInitializer.getInstance.getChannel() instanceof TYChannel);

        // A crash before buildUrlParameter still writes a report with the message.
        assertTrue(crashReport("before-params").contains("before-params"));

        SdkCache.CACHE.buildUrlParameter(app);
        String report = crashReport("boom-42");
        assertTrue(report.contains("boom-42"));
        // After buildUrlParameter the report also carries the game id, found as the quoted string
        // "1001".
        assertTrue(report.contains("\"1001\""));
    }

    /** Crashes with the message through a newly started CrashHandler and reads back its log. */
    private String crashReport(String message) throws Exception {
        // Clears the process default handler first, so each call starts CrashHandler from the same
        // state.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.getInstance().init(app);
        // uncaughtException is called directly instead of throwing, so the test thread keeps
        // running and can read the file.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
        // Reads the report from log/error.log under the external cache dir, as UTF-8.
        return new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "log/error.log").toPath()), "UTF-8");
    }

    @Test
    public void adPluginOfTheSettingLoadsUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, case mapping of "i" and "I" differs (dotted and dotless
        // forms), so the plugin, whose name starts with "i", must still be found from the
        // "icon|k1" setting.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SdkCache.CACHE.put("ad_sdk_setting", "icon|k1");
            PluginManager.getInstance.initPlugins(app);
            assertTrue(IconPlugin.params.contains("icon|k1"));
        } finally {
            // The default locale is JVM-wide, so it is restored in finally even when the assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deviceCredentialIsFetchedOnceRefreshedAfterAnHourAndOnEmptyReply() throws Exception {
        new Game().start().login();
        // Credential fetches done by start and login; later counts are compared against this.
        int fetched = server.credentialRequests();
        reportRole("enter_game_data");
        MainLooper.idleUntil(() -> lastCommand().get(0).getAsString().equals("ar"));
        // The first report right after login reuses the fetched credential, so the count is
        // unchanged.
        assertEquals(fetched, server.credentialRequests());

        // Backdating dev_time by 3600 * 1000 ms, one hour, makes the next report fetch the
        // credential again: fetched + 1.
        SdkCache.CACHE.put("dev_time", String.valueOf(System.currentTimeMillis() - 3600 * 1000));
        reportRole("role_upgrade");
        MainLooper.idleUntil(() -> lastCommand().get(1).getAsString().equals("role_upgrade"));
        assertEquals(fetched + 1, server.credentialRequests());

        // After forgetCredentials the SDK has to fetch once more (fetched + 2) and still sends the
        // buy_goods report.
        server.forgetCredentials();
        int before = server.received().size();
        reportRole("buy_goods");
        // Waits for the record count to grow instead of for a command name, since the name check
        // follows.
        MainLooper.idleUntil(() -> server.received().size() > before);
        assertEquals(fetched + 2, server.credentialRequests());
        assertEquals("buy_goods", lastCommand().get(1).getAsString());
    }

    @Test
    public void loginGoesThroughChannelToPlatformLoginAndKeepsUser() throws Exception {
        Game game = new Game().start().login();
        assertEquals(Integer.valueOf(0), game.loginCode);
        assertEquals("https://game.gamehub.example/h5/index.html", game.loginParams.getString("game_url"));
        // The last "af" record is the platform login; index 2 holds the login type and index 1 a
        // value beginning with "rh".
        JsonArray af = lastOf("af");
        assertEquals("QUICK", af.get(2).getAsString());
        assertTrue(af.get(1).getAsString().startsWith("rh"));
        String userId = game.loginParams.getString("user_id");
        assertEquals(userId, TYSDK.API.getUserID());
        // The id from loginNotify is the one TYSDK keeps for getUserID and getUserInfo.
        assertEquals(userId, TYSDK.API.getUserInfo().getString("user_id"));
    }

    @Test
    public void serverDownShowsNetworkErrorDialogWhoseRetryLogsIn() throws Exception {
        Game game = new Game().start();
        // Nothing listens on port 1, and removing the cached dev_ck entry means login has to reach
        // the network and fail.
        System.setProperty(ApiClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        SdkCache.CACHE.remove("dev_ck");
        TYSDK.API.login(game.activity);
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "网络连接异常".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The network error dialog cannot be dismissed, so retrying is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());

        System.setProperty(ApiClient.SERVER_PROPERTY, server.url());
        // With the working server restored, the negative button retries, and login finishes with
        // code 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooper.idleUntil(() -> game.logins == 1);
        assertEquals(0, (int) game.loginCode);
    }

    @Test
    public void loginWithTokenAndOpenidsUsesThirdPartyLogin() throws Exception {
        Game game = new Game().start();
        // A login type plus an openid array takes the third-party path: af index 1 is empty and
        // index 2 is the type.
        TYSDK.API.login(game.activity, "wechat", new JSONArray().put("openid-7"));
        MainLooper.idleUntil(() -> game.logins == 1);
        JsonArray af = lastOf("af");
        assertEquals("", af.get(1).getAsString());
        assertEquals("wechat", af.get(2).getAsString());
        assertFalse(game.loginParams.getString("user_id").isEmpty());
    }

    @Test
    public void oaidIsKeptEncryptedAcrossANewCacheRead() throws Exception {
        TYSDK.API.setOAID("short");
        // A value as short as "short" is rejected, so getOAID stays empty.
        assertTrue(TYSDK.API.getOAID().isEmpty());
        TYSDK.API.setOAID("oaid-1234567890");
        SdkCache.CACHE.remove("device_oaid");
        assertEquals("oaid-1234567890", TYSDK.API.getOAID());
        // After removing device_oaid from the cache, getOAID still returns the value, while the
        // setting stored under that key does not contain it in plain text.
        assertFalse(SdkCache.CACHE.getSetting("device_oaid").contains("oaid"));
    }

    @Test
    public void signIsUpperMd5OfSortedPairsAndSecret() throws Exception {
        JSONObject params = new JSONObject().put("b", "2").put("a", "1");
        // Keys are sorted, so b then a becomes "a=1&b=2"; the secret is appended and the MD5 is
        // upper-cased.
        assertEquals(com.melrolor.group.crypto.AppUtil.md5("a=1&b=2secret").toUpperCase(),
                TYSDK.API.getSign(params, "secret"));
        // The one-argument getSign takes the secret from the cached game_secret, here s3.
        SdkCache.CACHE.cacheAndPersist("game_secret", "s3");
        assertEquals(com.melrolor.group.crypto.AppUtil.md5("a=1&b=2s3").toUpperCase(), TYSDK.API.getSign(params));
    }

    @Test
    public void reportDataSendsEachReportTypeWithItsFields() throws Exception {
        new Game().start().login();
        reportRole("create_role");
        // create_role goes out as "as", with the channel id at index 2 and the role id at index 4.
        MainLooper.idleUntil(() -> lastCommand().get(0).getAsString().equals("as"));
        JsonArray create = lastCommand();
        assertEquals("2001", create.get(2).getAsString());
        assertEquals("r1", create.get(4).getAsString());

        reportRole("role_rename");
        MainLooper.idleUntil(() -> lastCommand().get(0).getAsString().equals("bd"));
        // Each report type has a fixed record size: role_rename 12, enter_game_data 16,
        // role_upgrade 13, buy_goods 14.
        assertEquals(12, lastCommand().size());

        reportRole("enter_game_data");
        MainLooper.idleUntil(() -> lastCommand().get(1).getAsString().equals("enter_game_data"));
        assertEquals(16, lastCommand().size());

        reportRole("role_upgrade");
        MainLooper.idleUntil(() -> lastCommand().get(1).getAsString().equals("role_upgrade"));
        assertEquals(13, lastCommand().size());

        reportRole("buy_goods");
        MainLooper.idleUntil(() -> lastCommand().get(1).getAsString().equals("buy_goods"));
        assertEquals(14, lastCommand().size());
        // For buy_goods, index 11 carries goods_num "1".
        assertEquals("1", lastCommand().get(11).getAsString());
    }

    @Test
    public void updateCheckShowsForcedUpdateThatCannotBeDismissed() throws Exception {
        // Copies the normal server settings but announces version 2.0 as forced, served by a
        // second server the SDK is pointed at.
        java.util.Properties settings = PlatformServer.loadSettings("stubs/server/platform.properties");
        settings.setProperty("update_version", "2.0");
        settings.setProperty("update_force", "1");
        PlatformServer newer = new PlatformServer(settings).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, newer.url());
        try {
            Game game = new Game().start();
            TYSDK.API.login(game.activity);
            MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "修复已知问题".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            // Pressing update starts an activity for the download URL while the forced dialog
            // stays showing.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("https://download.gamehub.example/game.apk",
                    shadowOf(game.activity).getNextStartedActivity().getDataString());
        } finally {
            // The second server is stopped in finally, so it does not outlive a failed test.
            newer.stop();
        }
    }

    @Test
    public void antiIndulgenceTriggerIsQueriedOnPauseAndShown() throws Exception {
        Game game = new Game().start().login();
        // Arms the trigger with type 1; the following onPause queries "bf" with type "1" at index
        // 1 and the user id at index 2.
        TYSDK.API.showTrigAntiIndulgence(game.activity, 1);
        TYSDK.API.onPause(game.activity);
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "防沉迷提示".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        JsonArray bf = lastOf("bf");
        assertEquals("1", bf.get(1).getAsString());
        assertEquals(TYSDK.API.getUserID(), bf.get(2).getAsString());
        // The dialog shows the message the server returned.
        assertEquals("您今日的游戏时间已用完，请注意休息",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void reportRole(String type) throws Exception {
        // One field set serves every report type; user_id is read at call time, so reports must
        // follow login.
        JSONObject params = new JSONObject()
                .put("req_type", type).put("user_id", TYSDK.API.getUserID()).put("role_id", "r1")
                .put("role_name", "hero").put("role_level", "3").put("server_id", "s1").put("game_server", "s1")
                .put("is_new", "1").put("goods_num", "1");
        // The application context is enough for reporting, without an activity.
        TYSDK.API.reportData(app, params);
    }

    private JsonArray lastCommand() {
        List<JsonArray> all = server.received();
        // With nothing received, a two-empty-string array is returned, so predicates reading
        // get(0) or get(1) inside idleUntil see no match instead of throwing.
        if (all.isEmpty()) {
            JsonArray none = new JsonArray();
            none.add("");
            none.add("");
            return none;
        }
        return all.get(all.size() - 1);
    }

    private JsonArray lastOf(String cmd) {
        List<JsonArray> all = server.received();
        // Scans newest first so the most recent record of that command is returned.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).get(0).getAsString().equals(cmd)) {
                return all.get(i);
            }
        }
        // Fails the test naming the command when no record matches.
        throw new AssertionError("no " + cmd);
    }
}
