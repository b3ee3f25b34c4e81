package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统配置参数。The native core reads and writes these fields by name.
 */
public class Config {
    // Name of the app-private preferences file that holds the cached config.
    private static final String CACHE_NAME = "lark_xr_config";

    public float ipd;
    public float roomHeight;
    public int biteRate;
    public String serverIp;
    public int serverPort;

    /**
     * 从缓存读取配置。A field with nothing saved yet keeps its default.
     */
    public static Config readFromCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        Config config = new Config();
        config.ipd = cache.getFloat("ipd", config.ipd);
        config.roomHeight = cache.getFloat("roomHeight", config.roomHeight);
        config.biteRate = cache.getInt("biteRate", config.biteRate);
        config.serverIp = cache.getString("serverIp", config.serverIp);
        config.serverPort = cache.getInt("serverPort", config.serverPort);
        return config;
    }

    /**
     * 保存配置到缓存
     */
    public static void saveToCache(Context context, Config config) {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putFloat("ipd", config.ipd)
                .putFloat("roomHeight", config.roomHeight)
                .putInt("biteRate", config.biteRate)
                .putString("serverIp", config.serverIp)
                .putInt("serverPort", config.serverPort)
                .apply();
    }
}
