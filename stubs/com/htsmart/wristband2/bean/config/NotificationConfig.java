// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: which notices the band shows, a bit a flag.
package com.htsmart.wristband2.bean.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationConfig {
    private int flags;

    public boolean isFlagEnable(int flag) {
        return (flags & (1 << flag)) != 0;
    }

    public void setFlagEnable(int flag, boolean enable) {
        flags = enable ? flags | (1 << flag) : flags & ~(1 << flag);
    }
}
