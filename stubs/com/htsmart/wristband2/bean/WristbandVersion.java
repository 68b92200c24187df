// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: what the band's firmware supports.
package com.htsmart.wristband2.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WristbandVersion {
    private boolean weatherEnabled = true;
}
