/*
 * Gathers device facts (model, platform and SDK codes, MAC or unique ID, storage sizes, battery,
 * memory) and pushes them into the native library together with a cached Config. init must run
 * first: it fills the instance fields, hands helper objects to native code, loads loading-screen
 * bitmaps into static fields and starts a periodic timer. The timer re-sends memory and battery
 * figures every five seconds until onPause or onDestroy stops it. onPause and onDestroy read the
 * live config back from native code and persist it. Config and the two bitmaps are static, so
 * every instance shares them.
 */
package com.evvirex.cloudlarkxrkit;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CloudLark XR 系统上下文，跟上一层 Activity/Window 等无关，更为底层
 */
public final class XrSystem {
    // 硬件设备型号常量：一体机
    public static final int VRSYS_TTYPE_ANDROID_VR_HEADSET = 0;
    // 硬件设备型号常量：手机 VR
    public static final int VRSYS_MOBILE = 1;
    // 硬件设备型号常量：其他设备
    public static final int VRSYS_OTHER = 2;

    // 硬件平台类型：HTC Focus
    public static final int PLATFORM_HTC_FOCUS = 0;
    // 硬件平台类型：HTC Focus Plus
    public static final int PLATFORM_HTC_FOCUS_PLUS = 1;
    // 硬件平台类型：Pico Neo
    public static final int PLATFORM_PICO_NEO = 2;
    // 硬件平台类型：Pico Neo 2
    public static final int PLATFORM_PICO_NEO_2 = 3;
    // 硬件平台类型：Pico Neo 3
    public static final int PLATFORM_PICO_NEO_3 = 4;
    // 硬件平台类型：Pico G2
    public static final int PLATFORM_PICO_G2 = 5;
    // 硬件平台类型：Pico G2 4k
    public static final int PLATFORM_PICO_G2_4k = 6;
    // 硬件平台类型：Pico Goblin
    public static final int PLATFORM_PICO_GOBLIN = 7;
    // 硬件平台类型：DPVR P1
    public static final int PLATFORM_DPVR_P1 = 8;
    // 硬件平台类型：Oculus Quest
    public static final int PLATFORM_Oculus_Quest = 9;
    // 硬件平台类型：Oculus Quest 2
    public static final int PLATFORM_Oculus_Quest_2 = 10;
    // 硬件平台类型：通用平台
    public static final int PLATFORM_GENERAL_WAVE = 1000;

    // 支持的设备 SDK 类型: HTC 平台
    public static final int SDK_HTC_WAVE = 0;
    // 支持的设备 SDK 类型: Oculus 平台
    public static final int SDK_OCULUS = 1;
    // 支持的设备 SDK 类型：Pico 平台
    public static final int SDK_PICO = 2;
    // 支持的设备 SDK 类型: Google Cardboard 通用平台
    public static final int SDK_GOOGLE_CARDBOARD = 1000;

    // 设备具体型号名称: HTC Vive Focus Plus
    public static final String PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS = "HTC Vive Focus Plus";
    // 设备具体型号名称：Pico G2 4K
    public static final String PLATFORM_DEVICE_NAME_PICO_G2_4K = "Pico G2 4K";
    // 设备具体型号名称：Pico Neo 2
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO_2 = "Pico Neo 2";
    // 设备具体型号名称：Pico Neo 3
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO_3 = "Pico Neo 3";
    // 设备具体型号名称：Pico G2
    public static final String PLATFORM_DEVICE_NAME_PICO_G2 = "Pico G2";
    // 设备具体型号名称：Pico Goblin
    public static final String PLATFORM_DEVICE_NAME_PICO_GOBLIN = "Pico Goblin";
    // 设备具体型号名称：Pico Neo
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO = "Pico Neo";
    // 设备具体型号名称：Oculus Quest
    public static final String PLATFORM_DEVICE_NAME_OCULUSE_QUEST = "Oculus Quest";

    /**
     * Log tag used by every log call in the class.
     */
    private static String TAG = XrSystem.class.getSimpleName();

    // 加载过程中的背景位图
    private static Bitmap sBgBitmap = null;
    // Logo 大图
    private static Bitmap sLogoBitmap = null;
    // 当前系统配置
    private static Config sConfig = new Config();
    // 系统对象是否已经初始化
    private boolean inited = false;
    // 用户当前运行的设备类型（0，表示一体机，1 表示手机）
    private int sysType = VRSYS_TTYPE_ANDROID_VR_HEADSET;
    // 用户当前运行设备的硬件版本（Pico Neo、HTC 或者 Google Cardboard 平台）
    private int platFormType = PLATFORM_GENERAL_WAVE;
    // 用户当前运行设备对应的 SDK 版本
    private int headSetSdkVersion = SDK_GOOGLE_CARDBOARD;
    /**
     * These four strings stay empty until init fills them; the getters and string() return empty
     * text before then.
     */
    private String deviceName = "";
    private String macAddress = "";
    private String sdkVersion = "";
    private String supportServerVersion = "";

    // 系统存储空间大小，单位 mb
    private long diskTotal = 0;
    // 系统存储空间使用大小，单位 mb
    private long diskUsed = 0;
    // SD 卡存储空间大小，单位 mb
    private long sdTotal = 0;
    // SD 卡存储空间使用大小，单位 mb
    private long sdUsed = 0;

    /**
     * Non-null only while the periodic refresh is scheduled; startTimer and stopTimer use null as
     * the "not running" marker.
     */
    private Timer timer = null;

    // 上下文
    private Context context;

    // VR 线程
    private VrThread vrThread;


    static {
        // Runs once, when the class is initialised, so the library that backs every native method
        // below is loaded before any of them can be called; if loading fails, the class cannot be
        // used at all.
        System.loadLibrary("lark_xr");
    }

    /**
     * Does no setup; every field keeps its default until init(Context) is called.
     */
    public XrSystem() {

    }

    /**
     * 设置加载过程中的背景显示位图
     */
    public static void setLoadingBgBitmap(Bitmap bitmap) {
        // Static, so it affects all instances; if set before init, init skips loading both asset
        // bitmaps, which leaves the logo null.
        sBgBitmap = bitmap;
    }

    /**
     * 获取背景显示位图
     */
    public static Bitmap getBgBitmap() {
        // Null until set or until init decodes the asset.
        return sBgBitmap;
    }

    /**
     * 获取 Logo 大图
     */
    public static Bitmap getLogoBitmap() {
        // Null until init loads it, and stays null when a background bitmap was set beforehand.
        return sLogoBitmap;
    }

    /**
     * 获取当前系统配置参数
     */
    public static Config getConfig() {
        // Returns the shared instance; init and saveConfig replace it with a new object, so a
        // caller holding an older reference does not see later values.
        return sConfig;
    }

    /**
     * 获取当前系统是否已经初始化
     */
    public boolean getInited() {
        // Becomes true near the end of init and is never reset, not even by onDestroy.
        return inited;
    }

    /**
     * 获取当前设备类型
     */
    public int getSysType() {
        return sysType;
    }

    /**
     * 获取当前平台类型
     */
    public int getPlatFormType() {
        return platFormType;
    }

    /**
     * 获取头盔 SDK 类型
     */
    public int getHeadSetSdkVersion() {
        return headSetSdkVersion;
    }

    /**
     * 获取设备名称
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 获取 MAC 地址
     */
    public String getMacAddress() {
        // Holds the caller-supplied value, the unique ID used for PLATFORM_PICO_NEO_2/3, or the
        // value from Utils.getLocalMacAddress.
        return macAddress;
    }

    /**
     * 利用传递进来的 Android 上下文初始化 VR 应用程序
     */
    public void init(Context context) {
        // Passing null makes the two-argument form look up the address itself.
        init(context, null);
    }

    /**
     * Runs in a fixed order: detect platform, resolve MAC, compute storage, load cached config
     * into native, init native, register Java helpers, send battery, load bitmaps, send system
     * info, start timer.
     */
    public void init(Context context, String macAddress) {
        // Kept for later use by saveConfig and the timer task, which both read it after init
        // returns.
        this.context = context;

        // 用户当前是否是一体机，如果是移动设备，那么这个值为：VRSYS_MOBILE
        this.sysType = VRSYS_TTYPE_ANDROID_VR_HEADSET;
        // SDK 类型设置为 Google Cardboard
        this.headSetSdkVersion = SDK_GOOGLE_CARDBOARD;
        // 首先获取设备名称
        deviceName = Utils.getDeviceName();

        // Verbose log of the Build fields that can help map a new device name onto the constants
        // below.
        Log.v(TAG, "device name " + deviceName + " MANUFACTURER " + Build.MANUFACTURER
                + "\r\n MODEL " + Build.MODEL
                + "\r\n BRAND " + Build.BRAND
                + "\r\n BOARD " + Build.BOARD
                + "\r\n DEVICE " + Build.DEVICE
                + "\r\n USER " + Build.USER
                + "\r\n ID " + Build.ID
                + "\r\n DISPLAY " + Build.DISPLAY
                + "\r\n BOOTLOADER " + Build.BOOTLOADER
                + "\r\n PRODUCT " + Build.PRODUCT
                + "\r\n HOST " + Build.HOST
                + "\r\n TAGS " + Build.TAGS
                + "\r\n FINGERPRINT " + Build.FINGERPRINT
                + "\r\n HARDWARE " + Build.HARDWARE
        );

        // Exact, case-sensitive match on the device name; only six platforms can be chosen here,
        // and any other name keeps SDK_GOOGLE_CARDBOARD and gets PLATFORM_GENERAL_WAVE.
        if (deviceName.equals(PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS)) {
            // 平台类型设置为 HTC_FOCUS_PLUS
            this.platFormType = PLATFORM_HTC_FOCUS_PLUS;
            // SDK 类型设置为 HTC SDK
            this.headSetSdkVersion = SDK_HTC_WAVE;
        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_G2_4K)) {

            // 平台类型设置为 PICO_G2_4k
            this.platFormType = PLATFORM_PICO_G2_4k;
            this.headSetSdkVersion = SDK_HTC_WAVE;

        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO)) {
            // 平台类型设置为 PICO_NEO
            this.platFormType = PLATFORM_PICO_NEO;
            // SDK 类型设置为 PICO SDK
            this.headSetSdkVersion = SDK_PICO;
        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_2)) {
            // 平台类型设置为 PICO_NEO_2
            this.platFormType = PLATFORM_PICO_NEO_2;
            // SDK 类型设置为 PICO SDK
            this.headSetSdkVersion = SDK_PICO;
        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_3)) {
            // 平台类型设置为 PICO_NEO_3
            this.platFormType = PLATFORM_PICO_NEO_3;
            // SDK 类型设置为 PICO SDK
            this.headSetSdkVersion = SDK_PICO;
        } else if (deviceName.equals(PLATFORM_DEVICE_NAME_OCULUSE_QUEST)) {
            // 平台类型设置为 Oculus Quest
            this.platFormType = PLATFORM_Oculus_Quest;
            // SDK 类型设置为 Oculus SDK
            this.headSetSdkVersion = SDK_OCULUS;
        } else {
            // 平台类型设置为通用平台
            this.platFormType = PLATFORM_GENERAL_WAVE;
        }

        // 获取设备 MAC 地址
        if (macAddress == null || macAddress.isEmpty()) {
            // A null or empty argument triggers lookup; these two platforms use a generated unique
            // ID instead of the network MAC.
            if (platFormType == PLATFORM_PICO_NEO_2 || platFormType == PLATFORM_PICO_NEO_3) {
                this.macAddress = UniqueIDUtils.getUniqueID(context);
            } else {
                this.macAddress = Utils.getLocalMacAddress(context);
            }
        } else {
            // A non-empty caller value always wins over detection.
            this.macAddress = macAddress;
        }

        // SDK 版本
        this.sdkVersion = "3.2.0.1";
        // 支持的服务器端版本
        this.supportServerVersion = Utils.getSupportedCloudLarkServerVersion();

        // 获取内存信息
        Utils.getTotalInternalMemorySize();
        // Both arrays are read as [total bytes, second value in bytes]; the second value is
        // subtracted from the total below, so it is treated as free space.
        long[] romMemory = Utils.getRomMemory();
        long[] sdMemory = Utils.getSDCardMemory();

        // 获取用户 Disk 信息，单位为 M
        diskTotal = romMemory[0] >> 10 >> 10;
        // Shifting by 10 twice divides by 1,048,576 (bytes to MB): total 68,719,476,736 gives
        // 65,536 MB, free 21,474,836,480 gives 20,480 MB, so used is 45,056 MB.
        diskUsed = diskTotal - (romMemory[1] >> 10 >> 10);
        sdTotal = sdMemory[0] >> 10 >> 10;
        sdUsed = sdTotal - (sdMemory[1] >> 10 >> 10);

        // 标志当前系统对象是否被创建
        this.inited = true;

        // Logs the readable summary; it runs after inited is set and after every field it prints
        // has been filled.
        Log.d(TAG, string());

        // Loads the last saved settings from app storage; the log prints the path that storage
        // lives under.
        Config tempconfig = Config.readFromCache(context);
        Log.d(TAG, "config cache ipd " + tempconfig.ipd + " roomheight " + tempconfig.roomHeight + " coderate " + tempconfig.biteRate + " path " + context.getFilesDir().getAbsolutePath());


        // 配置写入到 CLK API
        this.nativeSetConfig(tempconfig);
        // The cached config becomes the shared one only after it has been handed to native code.
        sConfig = tempconfig;

        // VR 系统 APP
        this.initNative(sysType, platFormType, headSetSdkVersion, deviceName, this.macAddress, sdkVersion, supportServerVersion, diskTotal, diskUsed, sdTotal, sdUsed, context.getFilesDir().getAbsolutePath());

        // 注册到 VR 系统
        vrThread = new VrThread();
        // The VrThread is kept in a field so onDestroy can quit it; this instance is passed along
        // with fresh helper objects.
        nativeRegistJavaObject(new EglUtils(), new SurfaceViewWraper(), vrThread, this);

        // Sent once here because the timer's first run comes 1000 ms later.
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        nativeSetSystemBatteryLevel(battery);

        Log.d(TAG, "current battery level " + battery);

        // 从 assets 文件夹下读取位图
        if (sBgBitmap == null) {
            // Both assets are decoded in one try block, so an IOException on the background leaves
            // the logo unloaded; the error is only logged and init carries on.
            try {
                InputStream bgStream = context.getAssets().open("textures/bg.jpg");
                sBgBitmap = BitmapFactory.decodeStream(bgStream);
                bgStream.close();
                Log.d(TAG, "bit map decode stream success " + sBgBitmap.getWidth() + " " + sBgBitmap.getHeight());
                InputStream logoStream = context.getAssets().open("textures/web_client_loading_img_2.png");
                sLogoBitmap = BitmapFactory.decodeStream(logoStream);
                logoStream.close();
            } catch (IOException e) {
                Log.d(TAG, "bit map decode stream failed " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // 向 CloudLarkXR Core 注入初始化信息
        initSystemInfo();

        // Starts the five-second refresh; it is harmless if onResume has already started one.
        startTimer();
    }

    /**
     * startTimer creates a timer only when none exists, so repeated resumes do not stack timers.
     */
    public void onResume() {
        startTimer();
    }

    /**
     * Saves first, so settings changed in native code are persisted before the app goes to the
     * background.
     */
    public void onPause() {
        // JNI 配置保存
        this.saveConfig();
        stopTimer();
    }

    /**
     * Saves and stops like onPause, then stops the VR thread; vrThread is null if init never ran,
     * hence the check.
     */
    public void onDestroy() {
        // JNI 配置文件保存
        this.saveConfig();
        stopTimer();

        if (vrThread != null) {
            vrThread.quit();
        }
    }

    /**
     * Turns the numeric codes into labels through the three helpers, so any code they lack shows
     * as the unknown label.
     */
    public String string() {
        return String.format("VR 系统信息:\r\n" +
                        "系统类型:%s\r\n" +
                        "平台类型: %s\r\n" +
                        "头盔 SDK 类型：%s\r\n" +
                        "设备名称：%s\r\n" +
                        "Mac地址:%s\r\n" +
                        "SdkVersion: %s\r\n" +
                        "支持的服务端版本：%s\r\n",
                getSysTypeString(sysType),
                getPlatformTypeString(platFormType),
                getSdkVersionString(headSetSdkVersion),
                deviceName,
                macAddress, sdkVersion,
                supportServerVersion);
    }

    /**
     * 保存 Config 设置
     */
    public void saveConfig() {
        // A fresh object filled by native code, so the saved values are the live ones, not those
        // in sConfig.
        Config config = new Config();
        nativeReadConfig(config);
        Log.d(TAG, "SaveConfig ipd " + config.ipd + " roomheight " + config.roomHeight + " coderate " + config.biteRate + " serverIp " + config.serverIp + " serverPort " + config.serverPort);
        // Needs the context stored by init; calling it before init passes a null context.
        Config.saveToCache(this.context, config);
        sConfig = config;
    }

    /**
     * No-op when a timer already exists, which keeps init and onResume from scheduling twice.
     */
    private void startTimer() {
        if (timer == null) {
            // A daemon timer thread does not keep the process alive on its own.
            timer = new Timer("VR_SystemTimer", true);

            // The task runs on the timer thread, first after 1000 ms and then every 5000 ms
            // measured from the end of each run.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    ActivityManager.MemoryInfo memoryInfo = Utils.getMemoryInfo(context);
                    // Converts bytes to MB: 4,294,967,296 bytes total becomes 4096; 1,610,612,736
                    // available becomes 1536, so 2560 MB is reported as used.
                    long totalMemory = memoryInfo.totalMem >> 10 >> 10;
                    long availMemory = memoryInfo.availMem >> 10 >> 10;
                    Log.v(TAG, "system mem total " + totalMemory + "mb memUsed " + (totalMemory - availMemory));
                    nativeSetDeviceMemoryInfo(totalMemory, totalMemory - availMemory);

                    // Battery is re-read on each tick, so native code sees at most about five
                    // seconds of lag.
                    BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    nativeSetSystemBatteryLevel(battery);

                    Log.d(TAG, "current battery level " + battery);
                }
            }, 1000, 5000);
        }
    }

    private void stopTimer() {

        if (timer != null) {
            // A cancelled Timer cannot be scheduled again; clearing the field lets the next
            // startTimer build a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The version literal is the same one init assigns to sdkVersion, so both must change
     * together.
     */
    private static void initSystemInfo() {
        nativeInitSystemInfo("Android", "3.2.0.1",
                "Android " + Build.VERSION.RELEASE,
                Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * 获取平台类型
     */
    public String getPlatformTypeString(int platform_type) {
        // Only seven codes have labels; PLATFORM_PICO_NEO_3 and PLATFORM_Oculus_Quest, which init
        // can set, fall through to the unknown label.
        String platformStr = "未知平台";
        switch (platform_type) {
            case PLATFORM_HTC_FOCUS:
                platformStr = "HTC FOCUS";
                break;
            case PLATFORM_HTC_FOCUS_PLUS:
                platformStr = "FOCUS PLUS";
                break;
            case PLATFORM_PICO_NEO:
                platformStr = "PICO NEO";
                break;
            case PLATFORM_PICO_NEO_2:
                platformStr = "PICO NEO 2";
                break;
            case PLATFORM_PICO_G2_4k:
                platformStr = "PICO G2 4k";
                break;
            case PLATFORM_GENERAL_WAVE:
                platformStr = "GENERAL WAVE";
                break;
            case PLATFORM_DPVR_P1:
                platformStr = "DPVR P1";
                break;
            default:
                platformStr = "未知平台";
                break;
        }

        return platformStr;
    }

    /**
     * 根据 SDK 类型获取 SDK 字符串
     */
    public String getSdkVersionString(int sdk_type) {
        // Covers all four SDK constants; any other value yields the unknown label.
        String sdkStr = "未知 SDK";
        switch (sdk_type) {
            case SDK_OCULUS:
                sdkStr = "OCULUS SDK";
                break;
            case SDK_HTC_WAVE:
                sdkStr = "HTC WAVE SDK";
                break;
            case SDK_PICO:
                sdkStr = "PICO SDK";
                break;
            case SDK_GOOGLE_CARDBOARD:
                sdkStr = "GOOGLE CARDBOARD";
                break;
            default:
                sdkStr = "未知 SDK";
                break;
        }

        return sdkStr;
    }

    /**
     * 根据系统类型获取系统字符串
     */
    public String getSysTypeString(int sys_type) {
        // Maps the three system-type constants; any other value yields the unknown label.
        String strsys = "未知系统";
        switch (sys_type) {
            case VRSYS_TTYPE_ANDROID_VR_HEADSET:
                strsys = "一体机";
                break;
            case VRSYS_MOBILE:
                strsys = "手机";
                break;
            case VRSYS_OTHER:
                strsys = "其他";
                break;
            default:
                strsys = "未知系统";
                break;
        }

        return strsys;
    }

    /**
     * 初始化 SystemInfo
     */
    private static native void nativeInitSystemInfo(String sdkName,
                                                    String sdkVersion,
                                                    String osVersion,
                                                    String deviceIdentifier);

    /**
     * 初始化 VR 系统以及
     * CloudLark VR
     */
    private native void initNative(int systypes, int platformType,
                                   int sdktype, String model, String mac,
                                   String sdkversion, String server_version,
                                   long disk_size, long disk_used,
                                   long sd_size, long sd_used, String workDir);

    /**
     * 传递相关 Java 对象上下文信息给 native 层
     */
    private native void nativeRegistJavaObject(EglUtils eglUtils, SurfaceViewWraper surfaceView, VrThread vrThread, XrSystem system);

    /**
     * 配置文件读取
     */
    private native void nativeReadConfig(Config config);

    /**
     * 配置文件写入
     */
    private native void nativeSetConfig(Config config);

    /**
     * 设置设备电量
     */
    private native void nativeSetSystemBatteryLevel(int level);

    /**
     * 设置设备内存信息
     */
    private native void nativeSetDeviceMemoryInfo(long total, long used);
}
