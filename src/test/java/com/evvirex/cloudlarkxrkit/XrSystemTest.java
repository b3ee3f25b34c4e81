/*
 * Robolectric tests of XrSystem whose native calls land in ShadowXrSystem, which records what it
 * was handed. Each test builds systems through init, reads back what their core received via core,
 * and the @After step destroys every system so its VR thread and timer stop. The tests cover
 * platform and SDK choice by device, the identifier fallback, storage and system info, the config
 * cache round trip, loading images, the battery and memory reports, and the VR thread lifetime.
 * The loading background bitmap is static, so it is cleared before each test.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.Registries;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XrSystemTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every system made by init is kept here so destroy can tear it down after the test.
     */
    private final List<XrSystem> systems = new ArrayList<>();

    @Before
    public void resetStatics() {
        // Without this, a bitmap set by one test would stay set for the next, and init would skip
        // decoding the background asset.
        XrSystem.setLoadingBgBitmap(null);
    }

    @After
    public void destroy() {
        for (XrSystem system : systems) {
            system.onDestroy();
        }
    }

    /**
     * A null or empty macAddress makes init fall back to another identifier, as the identifier
     * test shows.
     */
    private XrSystem init(String macAddress) {
        XrSystem system = new XrSystem();
        systems.add(system);
        system.init(context, macAddress);
        return system;
    }

    /**
     * Gives the shadow bound to this XrSystem, which holds the arguments its native calls got.
     */
    private static ShadowXrSystem core(XrSystem system) {
        return Shadow.extract(system);
    }

    private static void setDevice(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
    }

    /**
     * Counts the live VR_SystemTimer threads, which is how the tests see whether a timer is
     * running.
     */
    private static List<Thread> timerThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VR_SystemTimer") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Config does not override equals, so configs are compared by this string; a new Config gives
     * 0.0,0.0,0,null,0.
     */
    private static String describe(Config config) {
        return config.ipd + "," + config.roomHeight + "," + config.biteRate + "," + config.serverIp + "," + config.serverPort;
    }

    @Test
    public void listedDevicePicksItsPlatformAndSdk_unlistedFallsToGeneral() {
        setDevice("Oculus", "Quest");
        XrSystem quest = init(null);
        assertEquals(XrSystem.PLATFORM_Oculus_Quest, quest.getPlatFormType());
        // initArgs follows initNative's parameters: index 1 is the platform type, 2 the SDK type,
        // 4 the identifier, 7 to 10 the storage sizes and 11 the work directory.
        assertEquals(XrSystem.SDK_OCULUS, core(quest).initArgs[2]);
        assertTrue(quest.string().contains("OCULUS SDK"));

        // A device not on the list falls back to the general platform, and string names Google
        // Cardboard as its SDK.
        setDevice("Google", "Pixel 8");
        XrSystem pixel = init(null);
        assertEquals("Google Pixel 8", pixel.getDeviceName());
        assertEquals(XrSystem.PLATFORM_GENERAL_WAVE, core(pixel).initArgs[1]);
        assertTrue(pixel.string().contains("GENERAL WAVE"));
        assertTrue(pixel.string().contains("GOOGLE CARDBOARD"));
    }

    @Test
    public void identifierIsGivenMac_elseWifiMac_elseAndroidIdOnPicoNeo() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // Both fallbacks are given values, so each assertion below shows which source wins.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "pico-id");

        assertEquals("11:22:33:44:55:66", core(init("11:22:33:44:55:66")).initArgs[4]);
        // An empty string counts as absent, so the Wi-Fi MAC is used.
        assertEquals("aa:bb:cc:dd:ee:ff", core(init("")).initArgs[4]);
        setDevice("Pico", "Pico Neo 3");
        // On a Pico Neo model with no given MAC, the ANDROID_ID is used even though a Wi-Fi MAC is
        // set.
        assertEquals("pico-id", core(init(null)).initArgs[4]);
    }

    @Test
    public void initHandsStorageInMbAndSystemInfoToCore() {
        // 10.5 MB total, 3.75 MB free: each is cut to whole MB before used = 10 - 3.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2688, 960, 960);
        // The card works the same way: 8 MB total and 2 MB free give 6 MB used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 512, 512);
        setDevice("Oculus", "Quest");

        Object[] args = core(init(null)).initArgs;

        assertArrayEquals(new Object[]{10L, 7L, 8L, 6L, context.getFilesDir().getAbsolutePath()},
                new Object[]{args[7], args[8], args[9], args[10], args[11]});
        // systemInfo is static and filled by nativeInitSystemInfo; its last element here is the
        // device name.
        assertArrayEquals(new String[]{"Android", "3.2.0.1", "Android " + Build.VERSION.RELEASE, "Oculus Quest"},
                ShadowXrSystem.systemInfo);
    }

    @Test
    public void cachedConfigReachesCore_andPauseSavesWhatCoreHolds() {
        // With nothing cached, the core receives a Config with default values.
        assertEquals(describe(new Config()), describe(core(init(null)).config));

        Config cached = new Config();
        cached.ipd = 0.063f;
        cached.roomHeight = 1.6f;
        cached.biteRate = 20000;
        cached.serverIp = "127.0.0.1";
        cached.serverPort = 8181;
        Config.saveToCache(context, cached);
        // Init reads the cache and hands the values to the core, and getConfig returns the same
        // values.
        XrSystem system = init(null);
        assertEquals(describe(cached), describe(core(system).config));
        assertEquals(describe(cached), describe(XrSystem.getConfig()));

        core(system).config.ipd = 0.07f;
        core(system).config.serverPort = 8282;
        // onPause reads the config back from the core and saves it, so the next init sees the
        // changed ipd and port while the other fields keep their values.
        system.onPause();
        XrSystem next = init(null);
        assertEquals("0.07,1.6,20000,127.0.0.1,8282", describe(core(next).config));
        assertEquals("0.07,1.6,20000,127.0.0.1,8282", describe(XrSystem.getConfig()));
    }

    @Test
    public void initDecodesLoadingImages_unlessBackgroundIsSet() throws IOException {
        AssetManager.AssetInputStream probe = (AssetManager.AssetInputStream) context.getAssets().open("textures/bg.jpg");
        // The test relies on the asset registry numbering new streams one after another, so the
        // two that init opens get lastAsset + 1 and + 2.
        long lastAsset = probe.getNativeAsset();
        probe.close();
        init(null);
        assertEquals(256, XrSystem.getBgBitmap().getWidth());
        assertEquals(128, XrSystem.getLogoBitmap().getWidth());
        // The two asset streams that init opened are closed again.
        assertNull(Registries.NATIVE_ASSET_REGISTRY.peekNativeObject(lastAsset + 1));
        assertNull(Registries.NATIVE_ASSET_REGISTRY.peekNativeObject(lastAsset + 2));

        Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        XrSystem.setLoadingBgBitmap(own);
        init(null);
        // A background set beforehand is used as it is, and init does not decode over it.
        assertSame(own, XrSystem.getBgBitmap());
    }

    @Test
    public void batteryAtInit_memoryFromTimer_oneTimerWhileResumed() throws InterruptedException {
        shadowOf(context.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 4096L << 20;
        // The extra byte shows that each value is cut to whole MB before the subtraction: 4096 -
        // 1024 = 3072, while subtracting in bytes first would give 3071.
        memoryInfo.availMem = (1024L << 20) + 1;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);

        XrSystem system = init(null);
        ShadowXrSystem core = core(system);
        assertEquals(42, core.batteryLevel);
        // Polls for up to 5 s (50 × 100 ms) until the timer's first report replaces the initial
        // -1.
        for (int i = 0; i < 50 && core.memoryTotal < 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(4096, core.memoryTotal);
        assertEquals(3072, core.memoryUsed);

        system.onPause();
        // onPause stops the timer; each thread gets up to 2 s to end.
        for (Thread thread : timerThreads()) {
            thread.join(2000);
        }
        assertEquals(0, timerThreads().size());
        system.onResume();
        // A second onResume starts no extra timer while one is already running.
        system.onResume();
        assertEquals(1, timerThreads().size());
    }

    @Test
    public void vrThreadRunsFromInitUntilDestroy() throws InterruptedException {
        XrSystem system = init(null);
        // Index 2 is the registered VrThread, which the shadow starts on registration.
        Thread vrThread = (Thread) core(system).javaObjects[2];
        assertTrue(vrThread.isAlive());

        // Taken off the list so that destroy does not call onDestroy on it a second time.
        systems.remove(system);
        system.onDestroy();
        vrThread.join(2000);
        assertFalse(vrThread.isAlive());
    }
}
