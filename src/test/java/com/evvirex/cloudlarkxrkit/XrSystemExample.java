package com.evvirex.cloudlarkxrkit;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with XrSystem: run with -Dmodel="Pico Neo 2" (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class XrSystemExample {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        String model = System.getProperty("model");
        if (model != null) {
            // As on a headset, the model's first word is its manufacturer (Pico Neo 2: Pico).
            ShadowBuild.setManufacturer(model.split(" ")[0]);
            ShadowBuild.setModel(model);
        }

        Context context = RuntimeEnvironment.getApplication();
        XrSystem xrSystem = new XrSystem();
        xrSystem.init(context);
        // The timer's first report comes a second after init.
        Thread.sleep(2000);
        xrSystem.onPause();
        xrSystem.onResume();
        xrSystem.onDestroy();

        System.out.println(xrSystem.string());
        Config config = XrSystem.getConfig();
        System.out.println("saved config ipd " + config.ipd + " roomHeight " + config.roomHeight
                + " biteRate " + config.biteRate + " serverIp " + config.serverIp + " serverPort " + config.serverPort);
    }
}
