/*
 * Each method pairs one kind of notice with one fixed WristbandNotification type. It hands the
 * text on to BlePlugin2.notification exactly as ComeWxMessage's receiver built it.
 */
package com.ks.android.util;

import com.htsmart.wristband2.bean.WristbandNotification;
import com.jaltania.bluetooth.sdkdemo.BlePlugin2;

/**
 * Sends each notice that ComeWxMessage hands on to the band, with the band's type for it.
 */
public class MyMessageImpl {

    public void comeWxMessage(String text) {
        BlePlugin2.notification(WristbandNotification.TYPE_WECHAT, text);
    }

    public void comeQQmessage(String text) {
        BlePlugin2.notification(WristbandNotification.TYPE_QQ, text);
    }

    public void comeShortMessage(String text) {
        BlePlugin2.notification(WristbandNotification.TYPE_SMS, text);
    }

    public void comePhone(String text) {
        BlePlugin2.notification(WristbandNotification.TYPE_TELEPHONY, text);
    }
}
