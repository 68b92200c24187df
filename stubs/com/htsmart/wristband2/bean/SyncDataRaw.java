// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: one batch of stored records, as the band sends it. The raw data is UTF-8 text, a record a line, its fields split by commas (see SyncDataParser).
package com.htsmart.wristband2.bean;

import lombok.Data;

@Data
public class SyncDataRaw {
    /** 1 steps, 2 sleep, 3 heart rate, 4 oxygen, 5 blood pressure, 17 temperature */
    private final int dataType;
    private final byte[] datas;
    /** The band's config when the batch was read. */
    private WristbandConfig config;
}
