// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: why a connection failed.
package com.htsmart.wristband2.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConnectionError {
    private Throwable throwable;
    private boolean retry;
}
