/*
 * Returns the device's ANDROID_ID, read from Settings.Secure through the context's content
 * resolver, for use as a device identifier.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.provider.Settings;

public class UniqueIDUtils {
    /**
     * 设备唯一标识：ANDROID_ID
     */
    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
