// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: lighting the screen when the wrist turns.
package com.htsmart.wristband2.bean.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TurnWristLightingConfig {
    private boolean enable;
}
