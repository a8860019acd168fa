/*
 * Collects device and app facts on Android: a device identifier, MAC address, model, OS version,
 * app version, manifest metadata, network state and screen metrics. getDeviceId chains the
 * identifier lookups, trying getImei (which itself falls back to the Android ID), then
 * getMacAddress, then a random UUID stored in the "device_uuid" SharedPreferences file.
 * getMacAddress tries four readers in turn and treats blank results and the address
 * 02:00:00:00:00:00 as failures. Many lookups catch exceptions and return a default such as "",
 * null or "1.0" instead of throwing.
 */
package com.melrolor.group.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class DeviceInfo {

    public static boolean isBlank(String str) {
        // The literal string "null" counts as blank along with null and empty input, so every
        // fallback check that uses isBlank also skips it.
        return TextUtils.isEmpty(str) || "null".equals(str);
    }

    public static String getDeviceId(Context context) {

        // 获取设备ID：imei,androidId,macAddress,UUID

        String deviceId = null;
        deviceId = getImei(context);
        if (isBlank(deviceId)) {
            // getImei already substitutes the Android ID, so the MAC step runs only when that is
            // blank too; getMacAddress returns "" rather than null on failure, which isBlank still
            // catches.
            deviceId = getMacAddress(context);
        }
        if (isBlank(deviceId)) {
            // Reached only when every earlier source is blank, so the stored UUID is the last
            // resort and is reused on later calls.
            deviceId = getOrCreateUuid(context);
        }

        return deviceId;
    }

    public static String getOrCreateUuid(Context context) {
        // The same name serves as both the preferences file and the key; apply writes to disk
        // asynchronously while the value is available in memory at once.
        SharedPreferences sharedPrefs = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
        String uuid = sharedPrefs.getString("device_uuid", "");
        if (isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            sharedPrefs.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * @param context
     * @return IMEI
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Above API 28 getImei() is called; older levels call getDeviceId(). A
            // SecurityException or any other failure is swallowed and leaves imei null.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                imei = telephonyMgr.getImei();
            } else {
                imei = telephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
        }
        // An IMEI shorter than 6 characters is treated as invalid and replaced by the Android ID,
        // which may itself be null or empty.
        if (isBlank(imei) || imei.length() < 6) {
            imei = getAndroidId(context);
        }
        return imei;
    }

    /**
     * @param context
     * @return androidId
     */
    public static String getAndroidId(Context context) {
        String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return android_id;
    }

    public static String getMacAddress(Context context) {
        String macAddress = DeviceInfo.getWifiMacAddress(context);
        // Each reader is tried only if the previous one returned blank or 02:00:00:00:00:00; if
        // all four fail the method returns "", otherwise the address in upper case.
        if (isBlank(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
            macAddress = DeviceInfo.getMacFromSysFile();
            if (isBlank(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
                macAddress = DeviceInfo.getWlanMacAddress();
                if (isBlank(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
                    macAddress = DeviceInfo.getMacFromNetworkInterfaces();
                    if (isBlank(macAddress) || "02:00:00:00:00:00".equals(macAddress)) {
                        return "";
                    }
                }
            }
        }

        return macAddress.toUpperCase();
    }

    // 遍历所有网络接口，取最后一个有硬件地址的接口的mac地址
    private static String getMacFromNetworkInterfaces() {
        String macAddress = "";
        try {
            // 获取本机所有的网络接口
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            NetworkInterface networkInterface;
            while (interfaces.hasMoreElements()) {
                // 获取每个网络接口的硬件地址（MAC 地址）
                networkInterface = interfaces.nextElement();
                byte[] address = networkInterface.getHardwareAddress();

                // Interfaces without a hardware address are skipped, and each later match
                // overwrites macAddress, so the last one enumerated wins.
                if (address != null && address.length != 0) {
                    StringBuffer buf = new StringBuffer();
                    for (byte b : address) {
                        // Each byte becomes two uppercase hex digits and a colon, with negative
                        // bytes formatted unsigned, for example -1 gives "FF:"; the trailing colon
                        // is removed after the loop.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                }
            }
        } catch (SocketException e) {

        }
        return macAddress;
    }

    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = java.util.Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Every interface name is logged at error level before the filter, and the first
                // interface named wlan0, ignoring case, decides the result; a null hardware
                // address there returns "" without trying other interfaces.
                Log.e("DoorCard", "Mac Address Name: " + intf.getName());
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (SocketException ex) {
        }

        return "";
    }

    private static String getMacFromSysFile() {
        String macSerial = "";
        String str = "";
        try {
            // Runs cat as a separate process and keeps only the first line, trimmed; the loop
            // breaks on the first non-null line and ends with macSerial still empty if there is no
            // output.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (IOException ex) {
        }

        // 无法读取到MAC地址则试一下否eth0
        if (TextUtils.isEmpty(macSerial)) {
            try {
                // The eth0 file text is uppercased and cut to its first 17 characters, the length
                // of a colon-separated six-byte address; a missing file or shorter text throws, is
                // ignored, and leaves macSerial empty.
                macSerial = DeviceInfo.readFileText("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            } catch (Exception e) {

            }
        }

        return macSerial;
    }

    private static String getWifiMacAddress(Context context) {
        String mac = "";
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
            // A "null" string from the platform is turned into "", and any failure, such as a null
            // WifiManager, also yields "".
            if (TextUtils.isEmpty(mac) || "null".equals(mac)) {
                mac = "";
            }
        } catch (Exception e) {
        }

        return mac;
    }

    private static String readFileText(String filePath) throws IOException {
        FileReader reader = null;
        String text;
        try {
            // The reader is closed on success and, through the finally block, when reading throws;
            // setting it to null after the normal close keeps finally from closing it a second
            // time.
            reader = new FileReader(filePath);
            text = readAll(reader);
            reader.close();
            reader = null;
        } finally {
            if (reader != null) reader.close();
        }
        return text;
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuffer buf = new StringBuffer();
        char[] cbuf = new char[1024 * 4];
        int count = 0;
        // Reads in 4096-character blocks until read returns -1; a read of 0 characters appends
        // nothing and loops again.
        while ((count = reader.read(cbuf)) >= 0) {
            buf.append(cbuf, 0, count);
        }
        return buf.toString();
    }

    /**
     * @return Model
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * @return androidOS Version
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        // "1.0" is returned only when the lookup of the app's own package throws; a package with
        // no versionName yields null.
        String versionName = "1.0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * convert dip or dp value to px value.
     *
     * @param dip
     */
    public static int dpToPx(Resources resources, float dip) {
        // The pixel value is truncated toward zero, not rounded: 10 dp at density 1.5 gives 15,
        // and 1 dp at 0.75 gives 0.
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
        return (int) value;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getMetaData(Context context, String key) {
        // Returns null when the key is absent or the lookup throws, but "" when the app has no
        // metadata bundle at all; non-string values come back through toString.
        String result = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object obj = appInfo.metaData.get(key);
                if (obj != null) {
                    result = obj.toString();
                }
            } else {
                result = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null) ? networkInfo.isConnected() : false;
    }

    @SuppressLint("DefaultLocale")
    public static int getNetworkType(Context context) {
        // Codes: 0 for no active network, another network type, or mobile with empty extra info; 1
        // for Wi-Fi; 2 for mobile with any other extra info; 3 for mobile whose extra info is
        // "cmnet" in any case.
        int netType = 0;
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (!TextUtils.isEmpty(extraInfo)) {
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = 3; // CMNET
                } else {
                    netType = 2; //  CMWAP、3gnet、uninet、ctnet
                }
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        }
        return netType;
    }


    public static String getScreenInfo(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        float dense = dm.density;
        int densityDpi = dm.densityDpi;

        // Dividing pixels by density gives dp, truncated, so 1080 px at density 3.0 is 360 dp and
        // 1081 px is still 360 dp.
        int screenWidth = (int) (w_screen / dense);//屏幕宽（dp，如：320dp）
        int screenHeight = (int) (h_screen / dense);//屏幕高（dp，如：533dp）

        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("屏幕宽度（像素）：" + w_screen).append("\n");
        sb.append("屏幕高度（像素）：" + h_screen).append("\n");
        sb.append("屏幕密度（0.75 / 1.0 / 1.5）：" + dense).append("\n");
        sb.append("屏幕密度dpi（120 / 160 / 240）：" + densityDpi).append("\n");

        sb.append("屏幕宽度（dp）：" + screenWidth).append("\n");
        sb.append("屏幕高度（dp）：" + screenHeight).append("\n");
        return sb.toString();
    }
}
