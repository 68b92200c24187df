// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: stored steps, with km and kcal (0 when the band does not count them).
package com.htsmart.wristband2.bean.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StepData {
    private long timeStamp;
    private int step;
    private float distance;
    private float calories;
}
