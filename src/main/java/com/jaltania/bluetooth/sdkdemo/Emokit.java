/*
 * Sends a user's heart-rate series to an emotion-recognition service and returns the parsed
 * result. Setters chain on the same instance, and `checkdata` accumulates as comma-separated text.
 * `request` builds a signed parameter map, POSTs it, and reads the "result" object. It then adds
 * Chinese descriptions for the main and minor emotion codes.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.util.Log;

import com.ks.android.util.HttpUtil;
import com.ks.android.util.MD5;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**情绪识别
 */
public class Emokit {
    private final String TAG = "BlePlugin";
    /**
     * The endpoint can be overridden with the system property "emokit.url".
     */
    private final String URL = System.getProperty("emokit.url", "https://api.emokit.com/emo/api");
    private final String appId = "YOUR_APP_ID";
    private final String appKey = "YOUR_APP_KEY";
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");

    /**用户唯一标识，
     */
    private String userId = "test_user_123";

    /**设备ID(设备唯一标识) */
    private String deviceId = "test_device_123";

    /**逗号分割的心率数据 */
    private String checkdata = "";

    public Emokit setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Emokit setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Each value is followed by a comma, so 72 and then 75 give "72,75,".
     */
    public Emokit addCheckdata(int heartRate) {
        checkdata += heartRate+",";
        return this;
    }

    public Emokit setCheckdata(String checkdata) {
        this.checkdata = checkdata;
        return this;
    }
    /**
     * Clears any earlier data first, so the list replaces rather than extends the series.
     */
    public Emokit setCheckdata(List<Integer> data) {
        checkdata = "";
        for (Integer h : data){
            addCheckdata(h);
        }
        return this;
    }

    /**
     * Returns null when the response is not JSON or lacks "result", "rc_main" or "rc_minor". An
     * unknown code maps to null, and `JSONObject.put` with null leaves no matching _text key.
     */
    public JSONObject request() {
        String json = new HttpUtil(URL).setParam(getParam()).POST();
        Log.d(TAG,json);
        JSONObject result = null;
        try {
            result = new JSONObject(json).getJSONObject("result");
            result.put("rc_main_text", getEmoResult(result.getString("rc_main")));
            result.put("rc_minor_text", getEmoResult(result.getString("rc_minor")));
            Log.d(TAG,result.toString());
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * `LinkedHashMap` keeps insertion order; "sign" is added last, so it is not part of its own
     * signature.
     */
    private Map<String, String> getParam(){
        Map<String, String> param = new LinkedHashMap<>();
        param.put("deviceId", deviceId);
        param.put("uid", userId);
        param.put("checkdata", checkdata);
        param.put("aid", appId);
        param.put("module", "HyDetection");
        param.put("action", "detectUserHeartRate");
        param.put("timestamp", fmt.format(new Date()));
        param.put("transfer", "post");
        param.put("version", "4.4");
        param.put("deviceType", "web");
        param.put("sign", getSign(param));
        return param;
    }

    /**
     * Keys are sorted alphabetically and each key is joined to its value with no separator; the
     * app key is appended and the whole string is MD5-hashed. For example, {uid:U, aid:A} signs
     * "aidAuidU" followed by the app key.
     */
    private String getSign(Map<String, String> param){
        String[] keys = param.keySet().toArray(new String[0]);

        Arrays.sort(keys);

        String sign = "";

        for(String k : keys){
            sign += k + param.get(k);
        }

        sign += appKey;

        sign = MD5.encode(sign);
        Log.d(TAG, "sign="+sign);
        return sign;
    }

    /**
     * Maps each of the 22 known codes to its Chinese description; any other code returns null.
     */
    private String getEmoResult(String code){
        String result = null;
        switch (code) {
            case "KA+":
                result = "接纳；包容；吸收；";
                break;
            case "KP+":
                result = "专注；平静；出神；孤单；";
                break;
            case "CT+":
                result = "豪放；从容；开朗；豁达；";
                break;
            case "CG+":
                result = "决断；果敢；坚定；爽快；";
                break;
            case "YC+":
                result = "平和；美好；理智；祥和；";
                break;
            case "YL+":
                result = "舒适；轻松；自然；顺心；";
                break;
            case "YV+":
                result = "欢快；欢畅；舒畅；舒心；";
                break;
            case "ML+":
                result = "怜爱；同情；关心；甜蜜；";
                break;
            case "MS+":
                result = "喜欢；开心；高兴；心动；";
                break;
            case "WS+":
                result = "积极；阳光；高涨；激情；";
                break;
            case "WC+":
                result = "无畏；泰然；面对；激动";
                break;
            case "KA-":
                result = "急躁；着急；躁动；憋闷；躁狂症倾向";
                break;
            case "KP-":
                result = "心乱；分心；空想；思念；强迫症倾向";
                break;
            case "CT-":
                result = "伤感；哭泣；痛心；低落；抑郁症倾向";
                break;
            case "CG-":
                result = "怯懦；犹豫；郁闷；强迫症倾向";
                break;
            case "YC-":
                result = "生气；指责；攻击；兴奋；敌对症倾向";
                break;
            case "YL-":
                result = "紧张；失调；失控；宣泄；人际关系敏感症倾向";
                break;
            case "YV-":
                result = "压抑；窝心；别扭；想念；抑郁症倾向";
                break;
            case "ML-":
                result = "哀伤；失落；幽怨；寂寞；偏执症倾向";
                break;
            case "MS-":
                result = "记恨；怨恨；仇恨；哀怨；偏执症倾向";
                break;
            case "WS-":
                result = "消极；灰暗；低迷；颓废；抑郁症倾向";
                break;
            case "WC-":
                result = "恐惧；害怕；惊恐；焦虑；恐怖症倾向";
                break;
        }
        return result;
    }
}
