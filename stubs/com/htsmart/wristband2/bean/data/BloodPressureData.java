// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: a stored blood pressure, mmHg.
package com.htsmart.wristband2.bean.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BloodPressureData {
    private long timeStamp;
    private int sbp;
    private int dbp;
}
