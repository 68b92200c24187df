/*
 * Publishes itself as a static singleton on creation and initializes Storage and the wristband
 * SDK. It also sets up a notification-listening message helper, which is unregistered on
 * termination.
 */
package com.jaltania.bluetooth.sdkdemo;

import com.htsmart.wristband2.WristbandApplication;
import com.ks.android.util.ComeWxMessage;
import com.ks.android.util.MyMessageImpl;
import com.ks.android.util.Storage;

import io.dcloud.application.DCloudApplication;

public class ZhiHuiJuApplication extends DCloudApplication {

    private static final String TAG = "BlePlugin";

    private static ZhiHuiJuApplication app;
    public ComeWxMessage comeWxMessage ;

    public static ZhiHuiJuApplication getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // `getInstance` returns null until this runs; `BlePlugin.getFilePath` depends on it.
        app = this;

        Storage.init(this);
        WristbandApplication.init(this);
        comeWxMessage = new ComeWxMessage(new MyMessageImpl(),this);
        comeWxMessage.toggleNotificationListenerService();
        comeWxMessage.openSetting();
    }

    @Override
    public void onTerminate() {
        //反注册广播
        comeWxMessage.unRegistBroadcast();
        super.onTerminate();
    }

}
