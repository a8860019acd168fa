/*
 * Counts the minutes the host app spends in the foreground for the current user and reports the
 * running total to the SDK. startOnlineLog starts a daemon Timer that runs OnlineLogTask every 60
 * seconds, beginning 60 seconds after the call. When the top task's package is the app's own
 * package, each run reads the per-user encrypted counter from preferences, adds one, writes it
 * back and may upload it. The timer and task are static fields shared by startOnlineLog and
 * stopOnlineLog, and starting again cancels the previous pair first.
 */
package com.dorrevik.antiaddiction;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.antiaddiction.util.PrefUtil;
import com.dorrevik.antiaddiction.util.ThreeDESUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class StatUtil {
    private static final String KEY_ONLINE_TIME = "daa_online_time";

    /**
     * Replaced on each start; a cancelled Timer cannot schedule again, so startOnlineLog always
     * builds a new one rather than reusing this.
     */
    private static Timer mTimer = null;
    private static OnlineLogTask mOnlineLogTask = null;

    /**
     * 启动上线时间检测
     */
    public static void startOnlineLog(Context context) {
        try {
            cancelTimerTask();
            mTimer = new Timer(true);
            mOnlineLogTask = new OnlineLogTask(context.getApplicationContext());
            // One minute in milliseconds, used as both the first delay and the repeat interval, so
            // one counter step is one foreground minute.
            long period = 60 * 1000;
            mTimer.schedule(mOnlineLogTask, period, period);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出时停止上线时间检测
     */
    public static void stopOnlineLog() {
        cancelTimerTask();
    }

    /**
     * Cancels but does not clear the fields, so calling it twice or before any start is harmless.
     */
    private static void cancelTimerTask() {
        if (mOnlineLogTask != null) {
            mOnlineLogTask.cancel();
        }

        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Reads the value stored under "daa_online_time_" plus the current uid and decrypts it with
     * the uid. An absent, undecryptable or non-numeric value yields 0.
     */
    private static int getOnlineTime(Context context) {
        int time = 0;
        final String uid = AntiAddictionSdk.getSourceUid();
        String value = PrefUtil.getInstance(context).getString(KEY_ONLINE_TIME + '_' + uid, "");
        if (!TextUtils.isEmpty(value)) {
            value = ThreeDESUtil.decrypt(uid, value);
            if (!TextUtils.isEmpty(value)) {
                time = 0;
                try {
                    time = Integer.parseInt(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }

    /**
     * Encrypts the decimal text of time with the uid as key; if encryption returns an empty
     * result, nothing is written and the old value stays.
     */
    static void saveOnlineTime(Context context, int time) {
        final String uid = AntiAddictionSdk.getSourceUid();
        String value = ThreeDESUtil.encrypt(uid, time + "");
        if (!TextUtils.isEmpty(value)) {
            PrefUtil.getInstance(context).saveString(KEY_ONLINE_TIME + '_' + uid, value);
        }
    }

    /**
     * Returns the package of the top activity in the most recent task, or null when the list is
     * null or empty.
     */
    private static String getTopApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            return runningTaskInfos.get(0).topActivity.getPackageName();
        }
        return null;
    }

    private static class OnlineLogTask extends TimerTask {
        private int count = 0;
        private Context mContext;

        public OnlineLogTask(Context context) {
            mContext = context;
        }

        public void run() {
            String topApp = StatUtil.getTopApp(mContext);
            if (TextUtils.equals(topApp, mContext.getPackageName())) {
                int onlineTime = getOnlineTime(mContext);
                onlineTime++;
                StatUtil.saveOnlineTime(mContext, onlineTime);
                System.out.println("dbg--onlineTime " + onlineTime);
                count++;
                // Example: with a stored total of 9, this tick saves 10 and uploads. Once the
                // total is 10 or more, every later foreground tick uploads. Below that, an upload
                // happens after 10 foreground ticks of this task.
                if (count >= 10 || onlineTime >= 10) {
                    uploadOnlineData(onlineTime);
                    count = 0;
                }
            }
        }

        private void uploadOnlineData(int time) {
            // The upload is skipped without error when the SDK instance is null.
            if (AntiAddictionSdk.getInstance() != null) {
                AntiAddictionSdk.getInstance().uploadOnlineData(time);
            }
        }
    }
}
