/*
 * Produces a lasting device identifier that is stored, AES-encrypted, in two dot-prefixed files on
 * shared external storage. getDeviceId first reads a stored id: it tries the file at the storage
 * root, then the one under the Android folder, and prefixes "1" or "2" to show which file supplied
 * the value. If neither file holds a value that decrypts, it generates a new random id, writes it
 * to both files and reads it back. If that read also fails, it falls back to an MD5 of
 * DeviceInfo.getOrCreateUuid, which is not stored and has no prefix.
 */
package com.melrolor.group.crypto;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class DeviceId {
    /**
     * 获取UUID（加密）
     */
    public static String getDeviceId(Context context) {
        String deviceId = getStoredId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = generateId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "" + AppUtil.md5(DeviceInfo.getOrCreateUuid(context));
            }
        }
        return deviceId;
    }

    /**
     * The first file that reads non-empty and also decrypts to non-empty text wins; a root file
     * that is missing or cannot be decrypted falls through to the Android-folder file, and null
     * means both failed.
     */
    private static String getStoredId() {
        String value = readFile(getPrimaryIdFile());
        if (!TextUtils.isEmpty(value)) {
            value = AesCipher.decrypt(getFileKey(), value);
            if (!TextUtils.isEmpty(value)) {
                value = "1" + value;
                return value;
            }
        }
        value = readFile(getAndroidIdFile());
        if (!TextUtils.isEmpty(value)) {
            value = AesCipher.decrypt(getFileKey(), value);
            if (!TextUtils.isEmpty(value)) {
                value = "2" + value;
                return value;
            }
        }
        return null;
    }

    /**
     * 生成唯一UUID，加密后写入文件并重新读取
     */
    private static String generateId() {
        // A random UUID is hashed with AppUtil.md5 and then encrypted with the file key; the same
        // ciphertext overwrites both files, since append is false.
        String uuid = UUID.randomUUID().toString();
        uuid = AppUtil.md5(uuid);
        uuid = AesCipher.encrypt(getFileKey(), uuid);
        final File primaryIdFile = getPrimaryIdFile();
        // 写入SD
        if (primaryIdFile != null) {
            writeFile(uuid, primaryIdFile, false);
        }
        // 写入Android
        final File androidIdFile = getAndroidIdFile();
        if (androidIdFile != null) {
            writeFile(uuid, androidIdFile, false);
        }
        // Reading back instead of returning the generated value means only an id that was actually
        // written and decrypts is returned, and it carries the same "1" or "2" prefix as any
        // stored id.
        return getStoredId();
    }

    /**
     * Encryption in generateId and decryption in getStoredId must use the same key; it is computed
     * again on every call rather than cached.
     */
    private static String getFileKey() {
        String uuid = "";
        return AppUtil.md5(AesCipher.decrypt(uuid, ""));
    }

    /**
     *  获取外置存储
     */
    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    private static File getPrimaryIdFile() {
        File file = getExternalStorageDir();
        // Both id files use this same name and differ only in their directory.
        return file != null ? new File(file, "." + AppUtil.md5("")) : null;
    }

    private static File getAndroidIdFile() {
        File file = null;
        File dir = getExternalStorageDir();
        if (dir != null) {
            // The Android folder is created if missing; if that fails, writeFile returns false and
            // the read-back finds nothing there.
            dir = new File(dir, "Android");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, "." + AppUtil.md5(""));
        }
        return file;
    }

    /**
     * 读取文件
     */
    public static String readFile(File sourceFile) {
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
                        jsonStringBuilder.append(line);
                    }
                    jsonString = jsonStringBuilder.toString();
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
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

    /**
     * 把string数据写入文件
     */
    public static boolean writeFile(String data, File dstFile, boolean append) {
        boolean result = false;
        if (dstFile != null) {
            FileOutputStream fileOutStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter out = null;
            try {
                fileOutStream = new FileOutputStream(dstFile, append);
                outputStreamWriter = new OutputStreamWriter(fileOutStream);
                out = new BufferedWriter(outputStreamWriter);
                out.write(data);
                out.flush();
                result = true;
            } catch (Exception ex) {
            } finally {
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
}
