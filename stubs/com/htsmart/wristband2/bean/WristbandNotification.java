// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: a notice shown on the band.
package com.htsmart.wristband2.bean;

import lombok.Data;

@Data
public class WristbandNotification {
    public static final byte TYPE_TELEPHONY = 1;
    public static final byte TYPE_SMS = 2;
    public static final byte TYPE_QQ = 3;
    public static final byte TYPE_WECHAT = 4;

    private byte type;
    private String content;
}
