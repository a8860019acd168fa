/*
 * Process-wide enum singleton that runs SDK start-up from the Application. It picks a channel
 * plugin by reflection when the enum is first loaded. init then stores the application context and
 * initializes SdkCache, the channel, PluginManager plugins and CrashHandler, in that order. init
 * returns early in any process whose name differs from the package name, so only the main process
 * is set up, and getContext stays null until init has passed that check.
 */
package com.melrolor.group.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.melrolor.group.cache.SdkCache;
import com.melrolor.group.plugin2.BasePlugin;
import com.melrolor.group.plugin2.DialogPlugin;
import com.melrolor.group.crypto.CrashHandler;
import com.melrolor.group.crypto.ReflectUtil;
import com.melrolor.group.crypto.SdkLog;
import com.melrolor.group.plugin.PluginManager;

import java.util.List;

/**
 * SDK初始化器。使用单例模式保证唯一性，负责管理SDK的初始化流程。
 */
public enum SdkInitializer {
    getInstance;

    private BasePlugin channel;
    private Context appContext;

    /**
     * Runs once, when the enum constant is created, so the channel already exists before init is
     * called.
     */
    SdkInitializer() {
        channel = createChannel();
    }

    /**
     * 初始化SDK。
     *
     * @param application 应用程序实例
     */
    public void init(Application application) {
        // 获取当前进程名
        String pName = getProcessName(application);
        // If the process name cannot be found, setup continues as if this were the main process.
        if (pName != null) {
            SdkLog.logDebug("当前进程名：" + pName);
            // 获取应用程序的包名
            String pPackage = application.getApplicationContext().getPackageName();
            SdkLog.logDebug("当前包名：" + pPackage);
            if (!pName.equals(pPackage)) {
                return;
            }
        }
        SdkLog.logDebug("游戏初始化：" + application.getApplicationContext().getPackageName());
        // Must be set before SdkCache.init, whose preference getters read it through getContext.
        appContext = application.getApplicationContext();

        // 初始化缓存
        SdkCache.CACHE.init(appContext);

        // 初始化渠道
        getChannel().initApplication(application);

        // 初始化插件
        PluginManager.getInstance.initPlugins(application);

        // 注册CrashHandler
        CrashHandler.getInstance().init(application);

    }

    /**
     * Matches the current pid against ActivityManager's running processes. Returns null if the
     * list is null, if no entry with a name matches, or if any exception occurs.
     */
    private String getProcessName(Context context) {
        try {
            // 获取进程信息
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
            // 遍历进程列表
            if (lists == null) return null;
            for (ActivityManager.RunningAppProcessInfo info : lists) {
                // 获取进程的PID
                if (info.pid == android.os.Process.myPid()) {
                    // 获取进程名
                    String pName = info.processName;
                    if (pName != null) {
                        return pName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void initActivity(Activity activity) {
        // 初始化插件
        PluginManager.getInstance.onActivityCreate(activity);
    }

    /**
     * Tries TYChannel, then GZChannel; any result that is not a BasePlugin, including null, falls
     * through, and DialogPlugin is the final default.
     */
    private BasePlugin createChannel() {
        BasePlugin channel = null;

        Object obj = ReflectUtil.createInstance("com.melrolor.group.TYChannel");
        if (obj instanceof BasePlugin) {
            channel = (BasePlugin) obj;
        } else {
            obj = ReflectUtil.createInstance("com.melrolor.group.GZChannel");
            if (obj instanceof BasePlugin) {
                channel = (BasePlugin) obj;
            } else {
                channel = new DialogPlugin();
            }
        }

        return channel;
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * 接收游戏渠道参数
     * @param channel_param
     */
    public void setChannelParam(String channel_param) {
        // Hands the string to the selected channel plugin's showToast.
        getChannel().showToast(channel_param);
    }

    public BasePlugin getChannel() {
        return channel;
    }
}
