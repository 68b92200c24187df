// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: the all-day health monitoring, from minute start to minute end of the day.
package com.htsmart.wristband2.bean.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HealthyConfig {
    private boolean enable;
    private int start;
    private int end;
}
