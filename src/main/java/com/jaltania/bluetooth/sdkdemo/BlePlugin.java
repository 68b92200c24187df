/*
 * Bridges web-view calls to a wristband and collects health readings into the shared `health_data`
 * array, which `uploadData` posts to HOST on a background thread. A batch that fails to upload is
 * saved under "fail_data" and merged into the next upload. `syncData` marks "heart" and "steps" as
 * pending in the static `SYNC_COUNT` map, and `checkSync` handles them in that order. When the map
 * is empty, `checkSync` starts the upload. `beforeTest` clears both keys and the testing flag,
 * which forces that upload.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.net.Uri;
import android.util.Log;

import com.ks.android.util.BasePlugin;
import com.ks.android.util.HttpUtil;
import com.ks.android.util.Storage;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlePlugin extends BasePlugin {

    protected final String TAG = "KSPlugin";

    // 参数
    protected String HOST = "";
    /**
     * Set from the first argument by `syncData`, and by `getHeartRate` when no batch is pending;
     * `uploadData` drops the whole upload while this is null or empty according to `isNull`.
     */
    protected String USER_ID = "";

    /**
     * 实时状态
     */
    private JSONObject Device_Status = null;

    protected long connect_time = 0;

    /**
     * 待上传的健康数据
     */
    protected JSONArray health_data = null;

    protected void logD(Object o) {
        Log.d(TAG, o.toString());
    }

    protected void logE(Object o) {
        Log.e(TAG, o.toString());
    }

    public String getFilePath(IWebview webview, JSONArray args) {
        return wrapJS(Util.getFilePathFromContentUri(Uri.parse(args.optString(0)),
                ZhiHuiJuApplication.getInstance().getApplicationContext().getContentResolver()));
    }

    /**
     * Appends "xhr2.do" to the "host" of the first argument object, so "api/" becomes
     * "api/xhr2.do"; if the key is missing, HOST keeps its previous value.
     */
    protected void _init(JSONArray args) {
        try {
            HOST = args.getJSONObject(0).getString("host") + "xhr2.do";
            logD("HOST " + HOST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 手环初始化
     */
    public void init(IWebview webview, JSONArray args) {
    }

    /**
     * 设置手环连接状态
     */
    public void setDeviceStatus(IWebview webview, JSONArray args) {
    }

    /**
     * An Integer is stored as device_power; other values are ignored but still trigger the
     * completion check. Once both device_light and device_power exist, the object is reported
     * through `ok` and then dropped, so later calls return at the null check.
     */
    private void checkDeviceStatus(Object value) {
        if (Device_Status == null) return;
        try {
            if (value instanceof Integer) {
                Device_Status.put("device_power", value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Device_Status.has("device_light") && Device_Status.has("device_power")) {
            ok(Device_Status);
            Device_Status = null;
        }
    }

    /**
     * 检测手环连接状态
     */
    public void checkConnect(IWebview webview, JSONArray args) {
    }

    /**
     * 连接手环
     */
    public void connect(IWebview webview, JSONArray args) {
        String mac_address = args.optString(0);
    }

    /**
     * 获取设备信息
     */
    public void deviceInfo(IWebview webview, JSONArray args) {
    }

    /**
     * 获取手环的当前状态
     */
    public void getDeviceStatus(IWebview webview, JSONArray args) {
        final JSONObject resultData = new JSONObject();
        final String device_id = args.optString(0);
    }

    /**
     * 上传数据
     */
    protected void uploadData() {
        // Runs off the caller's thread while sharing `health_data` and `USER_ID` with the plugin
        // methods.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isNull(USER_ID)) {
                    logE("USER_ID is null 上传任务取消");
                    return;
                }

                try {
                    if (health_data == null)
                        health_data = new JSONArray();

                    // Previously failed readings are appended behind the current batch, so one
                    // request carries both.
                    JSONArray pass_info = (JSONArray) Storage.get("fail_data");
                    if (pass_info != null) {
                        Log.d(TAG, "找到剩余数据 :" + pass_info.length());
                        for (int i = 0; i < pass_info.length(); i++) {
                            health_data.put(pass_info.get(i));
                        }
                    }
                    Log.d(TAG, "开始上传(" + health_data.length() + ") user_id: " + USER_ID);
                    // 这里上传同步到的数据
                    new HttpUtil(HOST).addArg(USER_ID).addArg(health_data)
                            .XHR("mcHealthService/save");

                    Log.d(TAG, "上传成功 :" + health_data.length());
                    // Removed only after the request returns, so successfully sent data is not
                    // sent again.
                    Storage.remove("fail_data");
                    if (Webview != null)
                        ok("同步成功:" + health_data.length());
                } catch (Exception e) {
                    // Any failure saves the whole merged batch, earlier failed data included, in
                    // place of the old "fail_data".
                    Storage.save("fail_data", health_data);
                    e.printStackTrace();
                    if (health_data != null)
                        Log.e(TAG, "上传失败 :" + health_data.length());
                    if (Webview != null)
                        error("同步失败，存储到本地");
                } finally {
                    // Clearing the batch lets the next `syncData` or `getHeartRate` start a fresh
                    // array; `getHeartRate` also reloads `USER_ID` at that point.
                    health_data = null;
                }
            }
        }).start();
    }

    protected boolean isSyncing() {
        // A sync counts as running while any key remains in `SYNC_COUNT`.
        return !SYNC_COUNT.isEmpty();
    }

    /**
     * 同步健康数据,步数,睡眠,心率,血氧
     */
    public void syncData(IWebview webview, JSONArray args) {
        // Rejects a second sync while keys are still pending, reporting "数据同步中" to that caller
        // without replacing the stored callback.
        if (isSyncing() && args != null) {
            error(webview, args, "数据同步中");
            return;
        }
        setCallback(webview, args);
        try {
            // If the first argument is missing, `USER_ID` keeps its previous value.
            USER_ID = args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "开始同步..");
        if (health_data == null)
            health_data = new JSONArray();
        // Both stages are queued here; `checkSync` always takes "heart" before "steps".
        SYNC_COUNT.put("heart", "1");
        SYNC_COUNT.put("steps", "1");
        checkSync();
    }

    /**
     * Static, so every plugin instance sees the same pending stages.
     */
    private static final Map<String, String> SYNC_COUNT = new HashMap<>();

    /**
     * Each call starts only the first pending stage. To advance, the finished key must be removed
     * and `checkSync` called again, as `stopSync` does; the upload starts only once the map is
     * empty.
     */
    private void checkSync() {
        if (SYNC_COUNT.containsKey("heart")) {
            logD("开始同步心率..");
            getHistoryHeartRate(Calendar.getInstance());
        } else if (SYNC_COUNT.containsKey("steps")) {
            logD("开始同步睡眠和步数..");
            getHistoryStepSleep(Calendar.getInstance());
        } else if (SYNC_COUNT.isEmpty()) {
            uploadData();
        }
    }

    private void getHistoryStepSleep(Calendar start_day) {
        // `formatDate` yields "yyyy-MM-dd HH:mm:ss"; the first 10 characters are the date, and
        // splitting on '-' gives year, month and day.
        String time = Util.formatDate(start_day.getTimeInMillis()).substring(0, 10);
        Integer year = Integer.parseInt(time.split("\\-")[0]);
        Integer preMonth = Integer.parseInt(time.split("\\-")[1]);
        Integer day = Integer.parseInt(time.split("\\-")[2]);
    }

    private void getHistoryHeartRate(Calendar start_day) {
        String time = Util.formatDate(start_day.getTimeInMillis()).substring(0, 10);
        Integer year = Integer.parseInt(time.split("\\-")[0]);
        Integer preMonth = Integer.parseInt(time.split("\\-")[1]);
        Integer day = Integer.parseInt(time.split("\\-")[2]);

        if(time.equals(Util.formatDate(new Date().getTime()))){
        }
    }

    /**
     * Returns the current testing flag only when the third argument is not "testing". A third
     * argument equal to "testing", or fewer than three arguments (the lookup throws and is
     * caught), returns false so the caller goes ahead.
     */
    private boolean isTesting(JSONArray args) {
        try {
            if (!"testing".equals(args.get(2))) {
                Log.d(TAG, "开始检测...");
                return testing;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void stopHealthyTesting() {
        testing = false;
    }

    /**
     * Removing both keys leaves the map empty, so `checkSync` goes straight to `uploadData`.
     */
    private void stopSync() {
        SYNC_COUNT.remove("heart");
        SYNC_COUNT.remove("steps");
        checkSync();
    }


    /**
     * 停止实时检测
     */
    public void beforeTest(IWebview webview, JSONArray args) {
        // Testing stops first, then any collected data is uploaded, and only then is the caller
        // acknowledged.
        stopHealthyTesting();
        stopSync();
        ok(webview, args, "success");
    }

    private boolean testing = false;

    /**
     * 实时检测心率
     */
    public void getHeartRate(IWebview webview, JSONArray args) {
        // A measurement already in progress makes this call return without replying or replacing
        // the callback.
        if (isTesting(args)) return;

        // The user id is reloaded only when no batch is pending, so an open batch keeps the user
        // it was started with.
        if (health_data == null) {
            health_data = new JSONArray();
            USER_ID = args.optString(0);
        }
        if (isNull(USER_ID)) {
            error(webview, args, "用户ID为null");
            return;
        }

        setCallback(webview, args);
        testing = true;
    }

    /**
     * 查找
     */
    public void find(IWebview webview, JSONArray args) {
    }

    /**
     * 扫描设备
     */
    public void scan(IWebview webview, JSONArray args) {
    }

    public void stopScan(IWebview webview, JSONArray args) {
    }

    /**
     * 获取步数 及计算卡路里
     */
    public void getStep(IWebview webview, JSONArray args) {
    }

    protected void saveUser(JSONArray args) {
        try {
            Storage.save("user_info", args.getJSONObject(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a blank User when nothing is stored. A missing or mistyped field stops parsing
     * there, leaving that field and the later ones at their defaults.
     */
    protected User getUser() {
        JSONObject user_info = (JSONObject) Storage.get("user_info");
        if (user_info == null) return new User();
        User user = new User();
        try {
            user.setId(user_info.getString("id"));
            user.setAge(user_info.getInt("age"));
            user.setGender(user_info.getInt("gender"));
            user.setHeight(user_info.getInt("height"));
            user.setWeight(user_info.getInt("weight"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    @Deprecated
    public void saveUser(IWebview webview, JSONArray args) {
        saveUser(args);
    }

    /**
     * Returns the stored user JSON to the page, or false when none was saved.
     */
    @Deprecated
    public String getUser(IWebview webview, JSONArray args) {
        JSONObject user_info = (JSONObject) Storage.get("user_info");
        if (user_info == null) return JSUtil.wrapJsVar(false);
        return JSUtil.wrapJsVar(user_info);
    }

    public void reset(IWebview webview, JSONArray args) {
    }

    public String disconnect(IWebview webview, JSONArray args) {
        return wrapJS("解绑成功");
    }

}
