// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: its entry point. The
// band's manager is one per process; the RxBleClient is the real RxAndroidBle one.
package com.htsmart.wristband2;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

public class WristbandApplication {
    private static final WristbandManager MANAGER = new WristbandManager();
    private static RxBleClient rxBleClient;

    public static void init(Context context) {
        rxBleClient = RxBleClient.create(context.getApplicationContext());
    }

    public static WristbandManager getWristbandManager() {
        return MANAGER;
    }

    public static RxBleClient getRxBleClient() {
        return rxBleClient;
    }
}
