// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: parses a SyncDataRaw's
// data, UTF-8 text with a record a line and its fields split by commas:
// heart rate "t,bpm"; temperature "t,body,wrist"; blood pressure "t,sbp,dbp"; oxygen "t,%";
// steps "t,steps,km,kcal"; sleep, one night a batch, a stretch a line "start,end,status".
package com.htsmart.wristband2.packet;

import com.htsmart.wristband2.bean.WristbandConfig;
import com.htsmart.wristband2.bean.data.BloodPressureData;
import com.htsmart.wristband2.bean.data.HeartRateData;
import com.htsmart.wristband2.bean.data.OxygenData;
import com.htsmart.wristband2.bean.data.SleepData;
import com.htsmart.wristband2.bean.data.SleepItemData;
import com.htsmart.wristband2.bean.data.StepData;
import com.htsmart.wristband2.bean.data.TemperatureData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncDataParser {

    private static List<double[]> records(byte[] datas) {
        List<double[]> records = new ArrayList<>();
        for (String line : new String(datas, StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty()) continue;
            String[] fields = line.split(",");
            double[] record = new double[fields.length];
            for (int i = 0; i < fields.length; i++) record[i] = Double.parseDouble(fields[i].trim());
            records.add(record);
        }
        return records;
    }

    public static List<HeartRateData> parserHeartRateData(byte[] datas) {
        List<HeartRateData> list = new ArrayList<>();
        for (double[] r : records(datas)) list.add(new HeartRateData((long) r[0], (int) r[1]));
        return list;
    }

    public static List<TemperatureData> parserTemperatureData(byte[] datas) {
        List<TemperatureData> list = new ArrayList<>();
        for (double[] r : records(datas)) list.add(new TemperatureData((long) r[0], (float) r[1], (float) r[2]));
        return list;
    }

    public static List<BloodPressureData> parserBloodPressureData(byte[] datas) {
        List<BloodPressureData> list = new ArrayList<>();
        for (double[] r : records(datas)) list.add(new BloodPressureData((long) r[0], (int) r[1], (int) r[2]));
        return list;
    }

    public static List<OxygenData> parserOxygenData(byte[] datas) {
        List<OxygenData> list = new ArrayList<>();
        for (double[] r : records(datas)) list.add(new OxygenData((long) r[0], (int) r[1]));
        return list;
    }

    public static List<StepData> parserStepData(byte[] datas, WristbandConfig config) {
        List<StepData> list = new ArrayList<>();
        for (double[] r : records(datas)) list.add(new StepData((long) r[0], (int) r[1], (float) r[2], (float) r[3]));
        return list;
    }

    public static List<SleepData> parserSleepData(byte[] datas, WristbandConfig config) {
        List<SleepItemData> items = new ArrayList<>();
        for (double[] r : records(datas)) items.add(new SleepItemData((long) r[0], (long) r[1], (int) r[2]));
        return items.isEmpty() ? Collections.<SleepData>emptyList() : Collections.singletonList(new SleepData(items));
    }
}
