// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: the band's battery.
package com.htsmart.wristband2.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BatteryStatus {
    private int percentage;
}
