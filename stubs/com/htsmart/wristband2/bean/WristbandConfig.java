// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: the band's settings.
package com.htsmart.wristband2.bean;

import com.htsmart.wristband2.bean.config.HealthyConfig;
import com.htsmart.wristband2.bean.config.NotificationConfig;
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WristbandConfig {
    private WristbandVersion wristbandVersion = new WristbandVersion();
    private HealthyConfig healthyConfig = new HealthyConfig();
    private TurnWristLightingConfig turnWristLightingConfig = new TurnWristLightingConfig();
    private NotificationConfig notificationConfig = new NotificationConfig();

    /** What a request reads from the band: a copy, so that only a set changes the band. */
    public WristbandConfig copy() {
        return new WristbandConfig(wristbandVersion,
                new HealthyConfig(healthyConfig.isEnable(), healthyConfig.getStart(), healthyConfig.getEnd()),
                new TurnWristLightingConfig(turnWristLightingConfig.isEnable()),
                new NotificationConfig(notificationConfig.getFlags()));
    }
}
