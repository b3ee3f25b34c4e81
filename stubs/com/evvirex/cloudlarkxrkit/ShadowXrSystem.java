package com.evvirex.cloudlarkxrkit;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native core lark_xr (a streaming renderer that can't be had here): a
 * Robolectric shadow of XrSystem's native methods. It keeps what Java hands it and starts the
 * registered VrThread, where the real core runs its loop.
 */
@Implements(XrSystem.class)
public class ShadowXrSystem {
    public static String[] systemInfo;

    public Object[] initArgs;
    public Config config = new Config();
    public volatile int batteryLevel = -1;
    public volatile long memoryTotal = -1;
    public volatile long memoryUsed = -1;
    public Object[] javaObjects;

    @Implementation
    protected static void nativeInitSystemInfo(String sdkName, String sdkVersion, String osVersion, String deviceIdentifier) {
        systemInfo = new String[]{sdkName, sdkVersion, osVersion, deviceIdentifier};
    }

    @Implementation
    protected void initNative(int systypes, int platformType, int sdktype, String model, String mac,
                              String sdkversion, String server_version, long disk_size, long disk_used,
                              long sd_size, long sd_used, String workDir) {
        initArgs = new Object[]{systypes, platformType, sdktype, model, mac, sdkversion, server_version,
                disk_size, disk_used, sd_size, sd_used, workDir};
    }

    @Implementation
    protected void nativeRegistJavaObject(EglUtils eglUtils, SurfaceViewWraper surfaceView, VrThread vrThread, XrSystem system) {
        javaObjects = new Object[]{eglUtils, surfaceView, vrThread, system};
        vrThread.start();
    }

    @Implementation
    protected void nativeReadConfig(Config config) {
        copy(this.config, config);
    }

    @Implementation
    protected void nativeSetConfig(Config config) {
        this.config = new Config();
        copy(config, this.config);
    }

    @Implementation
    protected void nativeSetSystemBatteryLevel(int level) {
        batteryLevel = level;
    }

    @Implementation
    protected void nativeSetDeviceMemoryInfo(long total, long used) {
        memoryTotal = total;
        memoryUsed = used;
    }

    private static void copy(Config from, Config to) {
        to.ipd = from.ipd;
        to.roomHeight = from.roomHeight;
        to.biteRate = from.biteRate;
        to.serverIp = from.serverIp;
        to.serverPort = from.serverPort;
    }
}
