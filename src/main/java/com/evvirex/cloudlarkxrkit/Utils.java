/*
 * Static helpers that gather device facts for the SDK: a display name from Build, the Wi-Fi MAC, a
 * fixed supported server version, storage sizes and system memory. Every storage method goes
 * through getStorage, which returns a two-element {total, available} array in bytes.
 */
package com.evvirex.cloudlarkxrkit;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class Utils {
    // 本 SDK 支持的服务器端版本
    private static final String SUPPORTED_SERVER_VERSION = "3.2.0.1";

    /**
     * 设备名称，如 "Pico Neo 2"。It is MODEL, with MANUFACTURER in front unless MODEL starts with it.
     */
    public static String getDeviceName() {
        // Pico with Pico Neo 2 gives "Pico Neo 2", and Oculus with Quest gives "Oculus Quest"; the
        // prefix match is case-sensitive.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Wi-Fi MAC 地址
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getSupportedCloudLarkServerVersion() {
        return SUPPORTED_SERVER_VERSION;
    }

    /**
     * 内部存储总大小，单位 byte
     */
    public static long getTotalInternalMemorySize() {
        // Element 0 of the {total, available} pair.
        return getRomMemory()[0];
    }

    /**
     * 内部存储 {总大小, 可用大小}，单位 byte
     */
    public static long[] getRomMemory() {
        return getStorage(Environment.getDataDirectory());
    }

    /**
     * SD 卡 {总大小, 可用大小}，单位 byte
     */
    public static long[] getSDCardMemory() {
        return getStorage(Environment.getExternalStorageDirectory());
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the object passed to it in place, so each call makes a new one.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private static long[] getStorage(File path) {
        StatFs statFs = new StatFs(path.getPath());
        // Available bytes are those usable by the app, which can be fewer than the free bytes.
        return new long[]{statFs.getTotalBytes(), statFs.getAvailableBytes()};
    }
}
