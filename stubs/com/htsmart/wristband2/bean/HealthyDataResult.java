// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: one reading of the real-time measurement.
package com.htsmart.wristband2.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HealthyDataResult {
    private int heartRate;
    private int diastolicPressure;
    private int systolicPressure;
    private int oxygen;
    private float temperatureBody;
    private float temperatureWrist;
}
