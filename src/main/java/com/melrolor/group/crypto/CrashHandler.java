/*
 * Installs itself as the process-wide default handler for uncaught exceptions, saves a crash
 * report to a cache log file, sends it to the server, and then passes the crash on to the handler
 * that was installed before. init must be called with a Context before anything is recorded: it
 * stores the context, keeps the earlier handler for chaining, and right away tries to send any log
 * left from an earlier run. On a crash, buildReport assembles app, user, device and stack-trace
 * text, writeToFile appends it to error.log, and uploadLog sends the file's contents through
 * ApiClient. When the decrypted JSON array in the server's reply starts with "0", the log is
 * renamed with a timestamp so that later calls no longer find error.log.
 */
package com.melrolor.group.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.callback.ApiClient;
import com.melrolor.group.callback.cipher.AesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;            // 单例引用，这里我们使用单例模式
    /**
     * Holds the handler that was installed before init; crashes are forwarded to it after the
     * report is saved, and it may be null if none was set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类
    private Context context;                            // 程序的Context对象
    /**
     * Set by the first uncaught exception and cleared only by init, so a second exception is
     * neither reported nor forwarded to the default handler.
     */
    private boolean crashing;

    /**
     * Returns the one shared handler and creates it on the first call; init still has to be called
     * on it before it records or sends anything.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null)
                    instance = new CrashHandler();
            }
        }
        return instance;
    }

    /**
     * 初始化，并上传之前保存的异常日志
     */
    public void init(Context context) {
        // The context is kept for the handler's lifetime; with a null context no log file path
        // exists, so reports are neither written nor sent.
        this.context = context;
        crashing = false;
        // The previous handler must be read before this object replaces it; otherwise the lookup
        // would return this handler and the app's original crash handling would never run.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Sends a log saved by an earlier crash; with null as the argument, nothing is sent unless
        // error.log exists and is longer than 10 bytes.
        uploadLog(null);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!crashing) {
            crashing = true;
            ex.printStackTrace();
            //保存异常信息
            boolean handle = handleException(ex);
            // handleException returns false on every path, so the default handler runs whenever
            // one exists, and the system finishes the crash as usual after the report is saved.
            if (!handle && defaultHandler != null) {
                //交由系统默认的处理类处理
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 保存并上传异常信息
     *
     * @param ex 异常
     * @return 始终返回false
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // Any failure while building, writing or sending is swallowed, so the crash still reaches
        // the default handler.
        try {
            String report = buildReport(ex);
            if (context != null) {
                // Opens the file in append mode, so reports from several crashes that were never
                // sent collect in the same file.
                writeToFile(report, getErrorLogFile(context), true);
                // The file written just before stays on disk until a successful reply renames it,
                // so if sending does not complete, the next init sends it again.
                uploadLog(report);
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The saved file takes priority over the argument: when error.log holds more than 10 bytes,
     * its whole contents replace feedback. After a crash those contents already include the new
     * report, because handleException writes before it calls this method. Example: init passes
     * null and a leftover 2 KB log is read and sent; with no file, nothing is sent.
     */
    private void uploadLog(String feedback) {
        final File file = getErrorLogFile(context);
        if (file != null && file.exists() && file.length() > 10) {
            SdkLog.logDebug("发现异常，准备上传异常日志");
            feedback = readFile(file);
        }
        if (!TextUtils.isEmpty(feedback)) {
            try {
                // 获取参数
                if (ApiClient.API.getURLParameter() == null) {
                    SdkLog.logDebug("异常日志 getURLParameter === null");
                } else {
                    // The request payload is a positional JSON array: an empty string, "2", the
                    // log text, and the user id, or "-1" when no user is known.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put("");
                    jsonArray.put("2");
                    jsonArray.put(feedback);
                    String userId = TYSDK.API.getUserID();
                    if (userId != null) {
                        jsonArray.put(userId);
                    } else {
                        jsonArray.put("-1");
                    }
                    SdkLog.logDebug("正在上传异常日志");
                    ApiClient.API.request("", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only a successful HTTP reply with a non-empty body is examined; the
                            // body is decrypted with AesUtil and parsed as a JSON array.
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    String input = body.string();
                                    if (!TextUtils.isEmpty(input)) {
                                        try {
                                            String resultData = AesUtil.decrypt(input);
                                            JSONArray resultJsonArray = new JSONArray(resultData);
                                            SdkLog.logDebug("" + resultJsonArray.toString());
                                            // A first element of "0" counts as the server
                                            // accepting the log; any other value leaves the file
                                            // to be sent again.
                                            if ("0".equals(resultJsonArray.optString(0))) {
                                                //上传异常成功
                                                if (file.exists()) {
                                                    String currentDate = AppUtil.currentDateTime();
                                                    // Renaming instead of deleting keeps a dated copy in
                                                    // the same folder and frees the name error.log, so
                                                    // the size check in uploadLog no longer finds a file
                                                    // to send.
                                                    file.renameTo(new File(file.getParent(), currentDate + "-error.log"));
                                                    SdkLog.logDebug("删除了保存的异常文件");
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            response.close();
                        }
                    }, jsonArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The report holds, in order: the app version name, version code and package; the URL
     * parameters; the user info JSON if present; screen info; the network type; the OS release and
     * SDK level; the vendor; the model; and the full stack trace. The app, user, screen and
     * network lines are added only when context is set, and a null throwable gives one placeholder
     * line.
     */
    private String buildReport(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        if (throwable != null) {
            if (context != null) {
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    sb.append("App Version：" + pi.versionName);
                    sb.append("***" + pi.versionCode);
                    sb.append("***" + pi.packageName + "\n");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                sb.append("" + ApiClient.API.getURLParameter() + "\n");
                JSONObject userInfo = TYSDK.API.getUserInfo();
                if (userInfo != null) {
                    sb.append("" + userInfo.toString() + "\n");
                }
                sb.append(DeviceInfo.getScreenInfo(context));
                // The legend after the number lets a reader of the raw log map the network code to
                // its meaning.
                sb.append("" + DeviceInfo.getNetworkType(context) + "***0：没有网络 1：WIFI网络 2：WAP网络 3：NET网络\n");
            }
            sb.append("OS Version：" + android.os.Build.VERSION.RELEASE);
            sb.append("_");
            sb.append(android.os.Build.VERSION.SDK_INT + "\n");
            sb.append("Vendor: " + android.os.Build.MANUFACTURER + "\n");
            sb.append("Model: " + android.os.Build.MODEL + "\n");
            sb.append("");
            // The stack trace, including any causes, is printed into memory through a StringWriter
            // so it can be appended as text.
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            sb.append(result);
            sb.append("");
        } else {
            sb.append("no exception. Throwable is null\n");
        }
        return sb.toString();
    }

    /**
     * Uses the external cache directory and falls back to the internal one when that is
     * unavailable. Returns null only when context is null or both directories are missing. The log
     * subfolder is created so that FileOutputStream can create error.log inside it, and both
     * writing and reading use this same path.
     */
    private File getErrorLogFile(Context context) {
        File file = null;
        File directory = context != null ? context.getExternalCacheDir() : null;
        if (directory == null && context != null) {
            directory = context.getCacheDir();
        }
        if (directory != null) {
            File sdkDir = new File(directory, "");
            if (!sdkDir.exists()) {
                sdkDir.mkdirs();
            }
            File errorDir = new File(sdkDir, "log");
            if (!errorDir.exists()) {
                errorDir.mkdirs();
            }
            file = new File(errorDir, "error.log");
        }
        return file;
    }

    /**
     * Returns true only when the write and flush both complete; on an IOException it prints the
     * trace and returns false.
     */
    private boolean writeToFile(String message, File dstFile, boolean append) {
        boolean result = false;
        if (dstFile != null) {
            FileOutputStream fileOutStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter out = null;
            try {
                fileOutStream = new FileOutputStream(dstFile, append);
                outputStreamWriter = new OutputStreamWriter(fileOutStream);
                out = new BufferedWriter(outputStreamWriter);
                out.write(message);
                out.flush();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try block, so a failure closing one still lets
                // the others be closed.
                if (fileOutStream != null) {
                    try {
                        fileOutStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the file line by line and adds "\n" after every line, so the text keeps its lines and
     * always ends with a newline. Returns null when the file is missing or reading fails.
     */
    private String readFile(File sourceFile) {
        String jsonString = null;
        if (sourceFile != null) {
            BufferedReader reader = null;
            FileInputStream fileInputStream = null;
            try {
                if (sourceFile.exists()) {
                    StringBuilder jsonStringBuilder = new StringBuilder();
                    fileInputStream = new FileInputStream(sourceFile);
                    reader = new BufferedReader(new InputStreamReader(fileInputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonStringBuilder.append(line).append("\n");
                    }
                    jsonString = jsonStringBuilder.toString();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonString;
    }
}
