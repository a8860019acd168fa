/*
 * Runs a fixed sequence of root-detection checks and reports the number of the first one that
 * matches. The checks stop at the first hit: su-like files or a test-keys build tag, a readable
 * build.prop, output from which, and then running each of two su paths in turn. The first three
 * checks catch any exception and count it as no match; hasSuCommand catches only IOException.
 */
package com.melrolor.group.crypto;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootChecker {

    /**
     * 判断手机是否root，返回命中的检测项编号，"0"表示均未命中
     */
    public static String getRootState() {
        String rootFlag = "0";
        if (hasSuFiles()) {
            rootFlag = "1";
        } else if (hasBuildProp()) {
            rootFlag = "2";
        } else if (hasWhichCommand()) {
            rootFlag = "3";
        } else if (hasSuCommand("/system/bin/su")) {
            rootFlag = "4";
        } else if (hasSuCommand("/system/xbin/su")) {
            rootFlag = "5";
        }
        return rootFlag;
    }

    /**
     * Each path is checked only for existence, and any single path that exists is enough.
     */
    private static final String[] ROOT_PATHS = new String[]{
            "",
            "/su/bin/su",
            "/sbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "",
            "",
            "",
            "",
            "/system/bin/conbb",
            "/system/xbin/conbb"
    };

    /**
     * 判断是否存在su文件，或系统使用test-keys签名
     * @return true：存在su文件或test-keys；false：都不存在
     */
    private static boolean hasSuFiles() {
        try {
            boolean hasFile = false;
            for (String path : ROOT_PATHS) {
                File file = new File(path);
                if (file.exists()) {
                    hasFile = true;
                    break;
                }
            }
            // Since && binds tighter than ||, this is true when Build.TAGS contains test-keys or
            // any listed path exists, even if only one of the two holds.
            return Build.TAGS != null && Build.TAGS.contains("test-keys") || hasFile;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and decodes it with the default charset; any
     * error, including a missing file, gives null.
     */
    private static String readFileContent(final String path) {
        try {
            File file = new File(path);
            FileInputStream inputStream = new FileInputStream(file);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            return new String(outputStream.toByteArray());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 判断能否读取到system/build.prop的内容
     */
    private static boolean hasBuildProp() {
        return !TextUtils.isEmpty(readFileContent("system/build.prop"));
    }

    /**
     * 判断which命令是否有输出
     */
    private static boolean hasWhichCommand() {
        Process process = null;
        try {
            // Only checks whether a first line of standard output exists; the process is destroyed
            // in finally whether or not a line was read.
            process = Runtime.getRuntime().exec(new String[]{"which", ""});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 执行命令，检查输出首行第4个字符是否为s或x
     * @param command 要检查的路径
     */
    private static boolean hasSuCommand(final String command) {
        // Reads only the first output line and checks its fourth character, at index 3. Example: a
        // line "-rwsr-xr-x" has 's' there and matches, while any line shorter than 4 characters
        // never matches.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("" + command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String message = in.readLine();
            if (message != null && message.length() >= 4) {
                char ch = message.charAt(3);
                if (ch == 's' || ch == 'x') {
                    Runtime.getRuntime().exec("");
                    return true;
                }
            }
        } catch (IOException e) {
        } finally {
            // Destroying the process in finally ends it even when the read returned early or
            // threw.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

}
