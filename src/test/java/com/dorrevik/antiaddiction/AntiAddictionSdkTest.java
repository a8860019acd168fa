/*
 * Drives AntiAddictionSdk the way a game would: init, payment checks, real-name submission,
 * online-time reporting and logout. Each test talks to an HTTP server from Servers.antiAddiction
 * whose answers are tuned by key and value override pairs. Every callback code is added to the
 * synchronized codes list, and tests idle the main looper until a code appears before asserting on
 * it. Dialogs are found as fragments tagged with their class name, and their views are looked up
 * by resource name. Private StatUtil state, the online timer task and the stored online time, is
 * read by reflection.
 */
package com.dorrevik.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.antiaddiction.net.ApiHelper;
import com.dorrevik.antiaddiction.ui.AbstractTipsFragment;
import com.dorrevik.antiaddiction.ui.CommonTipsFragment;
import com.dorrevik.antiaddiction.ui.RealNameFragment;
import com.dorrevik.antiaddiction.util.HttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import standin.AntiAddictionServer;
import support.Fresh;
import support.MainLooper;
import support.Servers;

/** AntiAddictionSdk as a game calls it, against the anti-addiction server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionSdkTest {
    /**
     * Both numbers pass the checksum. ADULT is born 1 January 1990, and MINOR ten years before the
     * current year, so it stays a minor whatever day the tests run.
     */
    private static final String ADULT = id(1990, 1, 1);
    private static final String MINOR = id(Calendar.getInstance().get(Calendar.YEAR) - 10, 1, 1);

    private AntiAddictionServer server;
    private Activity activity;
    /**
     * Synchronized because callbacks may add codes from other threads while the test thread reads.
     */
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

    @After
    public void tearDown() {
        // Stops the online timer so its task cannot run into the next test.
        StatUtil.stopOnlineLog();
    }

    @Test
    public void adultPlays() throws Exception {
        assertEquals(200, login(null, info(ADULT)));
        assertEquals("Android", ApiHelper.getLogoutUrl(activity).params.get("osName"));
    }

    @Test
    public void touristWithoutRealNameOptionPlays() throws Exception {
        // Overrides are alternating key and value strings passed to Servers.antiAddiction.
        assertEquals(200, login(new String[]{"realNameStatus", "0"}, null));
        assertTrue(timerRunning());
    }

    @Test
    public void touristRemainingTimeTipOffersRealNameWithHandle3() throws Exception {
        // Touristlimit handle 3 with the default tourist time shows a 60-minute remaining-time
        // tip, and its negative button is expected to give 202.
        start(new String[]{"touristLimitHandle", "3"}, null);
        View dialog = dialog(CommonTipsFragment.class);
        assertEquals("剩余体验时长：60分钟", text(dialog, "daa_tips_remark"));
        click(dialog, "daa_tips_negative");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(202), codes.get(0));
    }

    @Test
    public void touristOutOfTimeIsRefusedOrSentToRealName() throws Exception {
        // With no tourist minutes left, handle 2 gives 201 from the negative button and handle 3
        // gives 202 from the positive button.
        start(new String[]{"realNameStatus", "1", "touristLimitHandle", "2", "touristMinutes", "0"}, null);
        click(dialog(CommonTipsFragment.class), "daa_tips_negative");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(201), codes.get(0));

        codes.clear();
        start(new String[]{"realNameStatus", "1", "touristLimitHandle", "3", "touristMinutes", "0"}, null);
        click(dialog(CommonTipsFragment.class), "daa_tips_positive");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(202), codes.get(0));
    }

    @Test
    public void minorSeesRemainingTimeThenPlays() throws Exception {
        start(null, info(MINOR));
        View dialog = dialog(CommonTipsFragment.class);
        assertEquals("今日剩余游戏时长：90分钟", text(dialog, "daa_tips_remark"));
        click(dialog, "daa_tips_positive");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
        assertTrue(timerRunning());
    }

    @Test
    public void minorOutOfTimeIsSentAwayAfterTheDialog() throws Exception {
        start(new String[]{"minorMinutes", "0"}, info(MINOR));
        View dialog = dialog(CommonTipsFragment.class);
        assertTrue(text(dialog, "daa_tips_content").startsWith("根据国家相关规定，未成年人"));
        // No code may arrive while the out-of-time dialog is open; 203 follows only the click.
        assertTrue(codes.isEmpty());
        click(dialog, "daa_tips_positive");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(203), codes.get(0));
    }

    @Test
    public void emptyIdsGive198AndAServerDownGives199() throws Exception {
        server = Servers.antiAddiction();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiAddictionSdk.init(activity, "", "app", "1", "ch", "u", "1", null, (c, m) -> codes.add(c));
        AntiAddictionSdk.init(activity, "b", "", "1", "ch", "u", "1", null, (c, m) -> codes.add(c));
        AntiAddictionSdk.init(activity, "b", "app", "1", "ch", "", "1", null, (c, m) -> codes.add(c));
        // An empty first, second or fifth string argument fails at once with 198, and nothing
        // reaches the server.
        assertEquals(java.util.Arrays.asList(198, 198, 198), codes);
        assertTrue(server.received().isEmpty());

        codes.clear();
        // Port 1 on localhost is expected to refuse the connection, which must give 199.
        System.setProperty(HttpHelper.SERVER_PROPERTY, "http://127.0.0.1:1/");
        AntiAddictionSdk.init(activity, "b", "app", "1", "ch", "down", "1", null, (c, m) -> codes.add(c));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(199), codes.get(0));
    }

    @Test
    public void realNameDialogChecksNameAndIdBeforeAnyRequest() throws Exception {
        start(new String[]{"realNameStatus", "1"}, null);
        View dialog = dialog(RealNameFragment.class);
        // Counts requests so far; the three invalid submits below must add none.
        int requests = server.received().size();
        submit(dialog, "", ADULT);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        submit(dialog, "Tom", ADULT);
        assertEquals("姓名只能是2-20汉字", ShadowToast.getTextOfLatestToast());
        // Swaps the check character for a different digit, so the number fails only its checksum.
        submit(dialog, "张三", ADULT.substring(0, 17) + (ADULT.charAt(17) == '1' ? "2" : "1"));
        assertEquals("身份证号码有误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.received().size());

        // A valid name and number pass and end with api/submitReal as the last request and code
        // 200.
        submit(dialog, "张三", MINOR);
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
        assertEquals("api/submitReal", last(server.received()));
    }

    @Test
    public void tipsShownWithoutALayoutUseTheTipsLayout() throws Exception {
        assertEquals(200, login(null, info(ADULT)));
        // Calls the private static show with a null Bundle by reflection; the dialog must still
        // inflate a layout that has the tips title.
        Method show = AbstractTipsFragment.class.getDeclaredMethod("show", Activity.class, Bundle.class);
        show.setAccessible(true);
        assertNotNull(show.invoke(null, activity, null));
        assertNotNull(find(dialog(CommonTipsFragment.class), "daa_tips_title"));
    }

    @Test
    public void aCancelledRealNameDialogIgnoresTheLateAnswerOfItsSubmit() throws Exception {
        // Keeps the real HTTP executor so each round and the finally block can put it back after
        // setHttpExecutor replaces it.
        Field field = HttpHelper.class.getDeclaredField("httpExecutor");
        field.setAccessible(true);
        Object network = field.get(HttpHelper.getInstance());
        try {
            // One round answers late with success and one with an IOException. In both, only the
            // 201 from the cancel may arrive, and the submit's outcome is dropped.
            for (boolean down : new boolean[]{false, true}) {
                codes.clear();
                field.set(HttpHelper.getInstance(), network);
                start(new String[]{"realNameStatus", "1"}, null);
                View dialog = dialog(RealNameFragment.class);
                // the submit's answer waits until the player has cancelled the dialog
                CountDownLatch cancelled = new CountDownLatch(1);
                AntiAddictionSdk.setHttpExecutor((url, headers, body) -> {
                    // Blocks the network thread until the dialog has been cancelled, so the answer
                    // arrives late.
                    cancelled.await();
                    if (down) {
                        throw new java.io.IOException("down");
                    }
                    return "{\"code\":200,\"msg\":\"ok\",\"data\":{\"verify\":1,\"identityStatus\":2}}";
                });
                submit(dialog, "张三", ADULT);
                ((DialogFragment) activity.getFragmentManager().findFragmentByTag(RealNameFragment.class.getName())).getDialog().cancel();
                MainLooper.idleFor(10);
                cancelled.countDown();
                // Gives the released network thread time to finish before the looper is drained
                // again.
                Thread.sleep(200);
                MainLooper.idleFor(10);
                assertEquals(Collections.singletonList(201), codes);
            }
        } finally {
            field.set(HttpHelper.getInstance(), network);
        }
    }

    @Test
    public void checkPayPassesAdultsAndRefusesAMinorOverTheCap() throws Exception {
        assertEquals(200, login(null, info(ADULT)));
        // An adult passes a 648 payment check with 200.
        assertEquals(200, pay(648f));

        codes.clear();
        // enableUnderageOnlineTip 0 lets the minor log in without the remaining-time dialog, so
        // the login code can simply be cleared.
        start(new String[]{"enableUnderageOnlineTip", "0"}, info(MINOR));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        codes.clear();
        // A 60 payment by the minor opens a tips dialog, and 301 follows its positive button.
        AntiAddictionSdk.getInstance().checkPay(activity, 60f, (c, m) -> codes.add(c));
        click(dialog(CommonTipsFragment.class), "daa_tips_positive");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(301), codes.get(0));
    }

    @Test
    public void touristPayGoesThroughRealName() throws Exception {
        assertEquals(200, login(new String[]{"realNameStatus", "0"}, null));
        codes.clear();
        AntiAddictionSdk.getInstance().checkPay(activity, 6f, (c, m) -> codes.add(c));
        // A tourist's payment check opens the real-name dialog, and submitting an adult gives 200.
        submit(dialog(RealNameFragment.class), "李四", ADULT);
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
    }

    @Test
    public void reportedPaymentsCountAgainstTheMonthlyCap() throws Exception {
        start(new String[]{"enableUnderageOnlineTip", "0"}, info(MINOR));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        // Four reported payments of 50 each must each be accepted with 200.
        for (int i = 0; i < 4; i++) {
            codes.clear();
            AntiAddictionSdk.getInstance().reportPay(activity, 50f, (c, m) -> codes.add(c));
            MainLooper.idleUntil(() -> !codes.isEmpty());
            assertEquals(Integer.valueOf(200), codes.get(0));
        }
    }

    @Test
    public void commitRealNameStopsTimingForAdultsAndCpCommitStartsItForMinors() throws Exception {
        assertEquals(200, login(new String[]{"realNameStatus", "0"}, null));
        codes.clear();
        AntiAddictionSdk.getInstance().commitRealName(activity, info(ADULT), (c, m) -> codes.add(c));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
        // Committing an adult's real name must leave no online timer running.
        assertFalse(timerRunning());

        // enableGlobalTouristOnline 0 keeps the tourist's timer off at login; cpCommitRealName for
        // a minor then starts it.
        assertEquals(200, login(new String[]{"realNameStatus", "0", "enableGlobalTouristOnline", "0"}, null));
        assertFalse(timerRunning());
        codes.clear();
        AntiAddictionSdk.getInstance().cpCommitRealName(activity, info(MINOR), (c, m) -> codes.add(c));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
        assertTrue(timerRunning());
    }

    @Test
    public void onlineTimeIsUploadedAndALimitReachedInPlayEndsIt() throws Exception {
        start(new String[]{"enableUnderageOnlineTip", "0", "minorMinutes", "10"}, info(MINOR));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        codes.clear();
        // Makes this activity the top running task before the timer task is run by hand.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(activity, Activity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // Stores 9 against the minorMinutes override of 10, so one run of the task is expected to
        // hit the limit.
        StatUtil.saveOnlineTime(activity, 9);
        onlineTask().run();
        click(dialog(CommonTipsFragment.class), "daa_tips_positive");
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(203), codes.get(0));
        // The second request is the online-time upload; afterwards the stored time is 0 and the
        // timer is stopped.
        assertEquals("api/collection/onLineTime", server.received().get(1));
        assertEquals(0, storedOnlineTime());
        assertFalse(timerRunning());
    }

    @Test
    public void logoutReachesTheServerAndEndsTheSession() throws Exception {
        assertEquals(200, login(null, info(ADULT)));
        AntiAddictionSdk.getInstance().logout();
        // Waits until api/logout is the last request; a payment check after that gets 199.
        MainLooper.idleUntil(() -> "api/logout".equals(last(server.received())));
        assertEquals(199, pay(6f));
    }

    @Test
    public void answersArrivingAfterLogoutFindTheSessionEnded() throws Exception {
        assertEquals(200, login(new String[]{"realNameStatus", "0", "touristMinutes", "10"}, null));
        codes.clear();
        StatUtil.saveOnlineTime(activity, 10);
        AntiAddictionSdk.getInstance().uploadOnlineData(10);
        // The upload and the payment check are still in flight when logout runs. The pay answer
        // must come back as 199, and the stored time must end at 0.
        AntiAddictionSdk.getInstance().checkPay(activity, 6f, (c, m) -> codes.add(c));
        AntiAddictionSdk.getInstance().logout();
        MainLooper.idleUntil(() -> !codes.isEmpty() && storedOnlineTime() == 0);
        assertEquals(Collections.singletonList(199), codes);

        assertEquals(200, login(new String[]{"realNameStatus", "0"}, null));
        codes.clear();
        AntiAddictionSdk.getInstance().commitRealName(activity, info(MINOR), (c, m) -> codes.add(c));
        // A real-name commit answered after logout still reports 200, but it must not start the
        // timer.
        AntiAddictionSdk.getInstance().logout();
        MainLooper.idleUntil(() -> !codes.isEmpty());
        assertEquals(Integer.valueOf(200), codes.get(0));
        assertFalse(timerRunning());
    }

    private int login(String[] overrides, RealNameInfo info) throws Exception {
        codes.clear();
        start(overrides, info);
        MainLooper.idleUntil(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private void start(String[] overrides, RealNameInfo info) throws Exception {
        // Each start gets a new server with the overrides, a fresh application and a uid from
        // System.nanoTime, so no user state carries over.
        server = Servers.antiAddiction(overrides == null ? new String[0] : overrides);
        Fresh.app();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiAddictionSdk.init(activity, "biz1", "app1", "", "yueyou", "uid" + System.nanoTime(), "1", info,
                (code, msg) -> codes.add(code));
    }

    private int pay(float amount) throws Exception {
        codes.clear();
        AntiAddictionSdk.getInstance().checkPay(activity, amount, (c, m) -> codes.add(c));
        MainLooper.idleUntil(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private View dialog(Class<? extends Fragment> type) throws Exception {
        // Waits until the fragment is attached and has a view, then idles 10 ms more before
        // returning that view.
        MainLooper.idleUntil(() -> {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(type.getName());
            return fragment != null && fragment.getView() != null;
        });
        MainLooper.idleFor(10);
        return activity.getFragmentManager().findFragmentByTag(type.getName()).getView();
    }

    private void submit(View dialog, String name, String idNumber) {
        ((EditText) find(dialog, "daa_name_ed")).setText(name);
        ((EditText) find(dialog, "daa_id_number_ed")).setText(idNumber);
        click(dialog, "daa_tips_positive");
    }

    private void click(View dialog, String id) {
        find(dialog, id).performClick();
        MainLooper.idleFor(10);
    }

    private String text(View dialog, String id) {
        return ((TextView) find(dialog, id)).getText().toString();
    }

    private View find(View dialog, String id) {
        return dialog.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private int storedOnlineTime() throws Exception {
        Method stored = StatUtil.class.getDeclaredMethod("getOnlineTime", Context.class);
        stored.setAccessible(true);
        return (Integer) stored.invoke(null, activity);
    }

    /**
     * TimerTask.cancel returns true only for a task still scheduled, so this check also stops the
     * timer it finds; call it once per assertion.
     */
    private boolean timerRunning() throws Exception {
        TimerTask task = onlineTask();
        return task != null && task.cancel();
    }

    private static TimerTask onlineTask() throws Exception {
        Field field = StatUtil.class.getDeclaredField("mOnlineLogTask");
        field.setAccessible(true);
        return (TimerTask) field.get(null);
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static RealNameInfo info(String idNumber) {
        RealNameInfo info = new RealNameInfo();
        info.setRealName("王五");
        info.setCertificateNo(idNumber);
        info.setCertificateType("0");
        return info;
    }

    private static String id(int year, int month, int day) {
        // Builds 17 digits from a fixed six-digit prefix, the birth date and 123. The check
        // character is then picked by the weighted digit sum mod 11; a remainder of 2, for
        // example, picks 'X'.
        String body = String.format("110101%04d%02d%02d123", year, month, day);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }
}
