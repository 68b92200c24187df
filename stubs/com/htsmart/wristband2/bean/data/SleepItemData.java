// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: a stretch of sleep, times in ms; status 1 deep, 2 light, 3 awake.
package com.htsmart.wristband2.bean.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SleepItemData {
    private long startTime;
    private long endTime;
    private int status;
}
