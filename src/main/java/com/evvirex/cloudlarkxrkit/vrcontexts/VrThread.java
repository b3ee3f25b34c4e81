package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.os.HandlerThread;

/**
 * VR 线程。The native core runs its loop here.
 */
public class VrThread extends HandlerThread {
    public VrThread() {
        super("VrThread");
    }
}
