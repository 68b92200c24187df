// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: a stored temperature, °C.
package com.htsmart.wristband2.bean.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TemperatureData {
    private long timeStamp;
    private float body;
    private float wrist;
}
