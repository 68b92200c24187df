/*
 * Receives each live health reading from the band and appends its non-zero values to the plugin's
 * shared health_data as JSON entries stamped with the phone's current time.
 * BlePlugin2.getHeartRate creates it with that call's page and arguments. Once health_data holds
 * ten or more entries it stops the live measurement and calls syncData with those same arguments,
 * so the live readings are uploaded along with the band's stored records.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.util.Log;

import com.htsmart.wristband2.bean.HealthyDataResult;

import io.dcloud.common.DHInterface.IWebview;
import io.reactivex.functions.Consumer;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HealthyDataResultConsumer implements Consumer<HealthyDataResult> {
    final BlePlugin2 plugin;

    final IWebview pWebview;
    final JSONArray array;

    HealthyDataResultConsumer(BlePlugin2 plugin, IWebview pWebview, JSONArray array) {
        this.plugin = plugin;
        this.pWebview = pWebview;
        this.array = array;
    }

    @Override
    public void accept(HealthyDataResult healthyDataResult) throws Exception {
        int heartRate = healthyDataResult.getHeartRate();
        int bloodPressureDiastolic = healthyDataResult.getDiastolicPressure();
        int bloodPressureSystolic = healthyDataResult.getSystolicPressure();
        int bloodOxygen = healthyDataResult.getOxygen();
        float bodyTemperature = healthyDataResult.getTemperatureBody();
        float surfaceTemperature = healthyDataResult.getTemperatureWrist();

        // Every entry made from one reading shares this same millisecond timestamp.
        long now_time= new Date().getTime();

        try {
            //体温为0,表明测量失败
            if(surfaceTemperature!=0&&bodyTemperature>0)
            {
                JSONObject json = new JSONObject();
                json.put("tp",bodyTemperature);
                json.put("t",now_time);
                plugin.health_data.put(json);
            }
            if(heartRate>0)
            {
                JSONObject json = new JSONObject();
                json.put("h", heartRate);
                json.put("t",now_time);
                plugin.health_data.put(json);
            }

            // Both pressures must be positive; a reading with only one of them adds no pressure
            // entry.
            if(bloodPressureDiastolic>0&&bloodPressureSystolic>0)
            {
                JSONObject json = new JSONObject();
                json.put("dbp", bloodPressureDiastolic);
                json.put("sbp", bloodPressureSystolic);
                json.put("t",now_time);
                plugin.health_data.put(json);
            }
            if(bloodOxygen>0)
            {
                JSONObject json = new JSONObject();
                json.put("o", bloodOxygen);
                json.put("t",now_time);
                plugin.health_data.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The count includes entries already collected, and one reading can add up to four; e.g. 8
        // entries plus a reading with heart rate and oxygen makes 10 and triggers the hand-off.
        if(plugin.health_data.length()>=10){
            Log.d(BlePlugin2.TAG,"实时测得数据:"+ plugin.health_data.length());
            // The measurement is stopped before syncing so no further readings arrive during the
            // sync.
            plugin.stopHealthyTesting();
            plugin.syncData(pWebview,array);
        }
    }
}
