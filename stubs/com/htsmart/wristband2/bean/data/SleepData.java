// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: a night's sleep.
package com.htsmart.wristband2.bean.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SleepData {
    private List<SleepItemData> items;
}
