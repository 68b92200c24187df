/*
 * Drives the plug-in as a page would, through Host, and checks the answer text for each callback
 * id and the band's state afterwards. Every test starts from a new Host, which resets the band.
 * connected() first saves user u1 and connects. Tests that hook RxJava or swap its computation
 * scheduler undo that in finally with RxJavaPlugins.reset, so later tests get normal streams.
 */
package com.jaltania.bluetooth.sdkdemo;

import static com.jaltania.bluetooth.sdkdemo.Host.BAND_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BandTest {

    /**
     * A profile like u1's, 30 years old, male, 180 cm and 75 kg, under the given id.
     */
    private static JSONObject user(String id) throws Exception {
        return new JSONObject().put("id", id).put("age", 30).put("gender", 1).put("height", 180).put("weight", 75);
    }

    private static JSONObject json(String answer) throws Exception {
        // An error answer fails the test here with the answer as its message. "ok:" is three
        // characters, hence substring(3).
        assertTrue(answer, answer.startsWith("ok:"));
        return new JSONObject(answer.substring(3));
    }

    @Test
    public void initReportsBindAndConnectedUntilDisconnect() throws Exception {
        Host host = new Host();
        host.call("i1", "init", new JSONObject().put("host", "http://127.0.0.1:9/"));
        // A fresh page with nothing saved reports neither bound nor connected.
        assertEquals("{\"bind\":false,\"connected\":false}", json(host.answer("i1")).toString());
        host = new Host().connected();
        host.call("i2", "init", new JSONObject().put("host", "http://127.0.0.1:9/"));
        assertEquals("{\"bind\":true,\"connected\":true}", json(host.answer("i2")).toString());
        // disconnect's result is its return value, not a callback, so call's value is compared, as
        // a JSON-quoted string.
        assertEquals("\"解绑成功\"", host.call("d", "disconnect"));
        assertFalse(host.band.isConnected());
        host.call("i3", "init", new JSONObject().put("host", "http://127.0.0.1:9/"));
        assertEquals("{\"bind\":false,\"connected\":false}", json(host.answer("i3")).toString());
    }

    @Test
    public void connectBindsANewUserAndLogsInTheSameOne() throws Exception {
        Host host = new Host().connected();
        // The first connect for u1 gives the band the saved id, height and weight.
        assertTrue(host.band.isBindOrLogin());
        assertEquals("u1", host.band.userId);
        assertEquals(180f, host.band.height, 0);
        assertEquals(75f, host.band.weight, 0);
        host.band.close();
        host.call("c2", "connect", BAND_MAC);
        assertEquals("ok:success", host.answer("c2"));
        // After reconnecting with the same saved user, isBindOrLogin reads false. After u2 is
        // saved it reads true again.
        assertFalse(host.band.isBindOrLogin());
        host.band.close();
        host.call("u2", "saveUser", user("u2"));
        host.call("c3", "connect", BAND_MAC);
        assertEquals("ok:success", host.answer("c3"));
        assertTrue(host.band.isBindOrLogin());
        assertEquals("u2", host.band.userId);
    }

    @Test
    public void connectToABandNotThereFails() throws Exception {
        Host host = new Host();
        host.band.inRange = false;
        host.call("c", "connect", BAND_MAC);
        assertEquals("error:连接失败", host.answer("c"));
        // answer gives the latest reply for c. answers.get(0) is the first reply heard in this
        // test and carries the longer text.
        assertEquals("error:连接失败，请尝试解绑后再绑定", host.answers.get(0)[1]);
        assertFalse(host.band.isConnected());
    }

    @Test
    public void checkConnectAnswersOrReconnects() throws Exception {
        Host host = new Host();
        host.call("k1", "checkConnect");
        // With nothing saved, checkConnect errors at once. With a closed link it reconnects and
        // answers success, leaving isBindOrLogin false.
        assertEquals("error:Not Bind Device", host.answer("k1"));
        host = new Host().connected();
        host.call("k2", "checkConnect");
        assertEquals("ok:success", host.answer("k2"));
        host.band.close();
        host.call("k3", "checkConnect");
        assertEquals("ok:success", host.answer("k3"));
        assertTrue(host.band.isConnected());
        assertFalse(host.band.isBindOrLogin());
    }

    @Test
    public void deviceInfoAndStatus() throws Exception {
        Host host = new Host().connected();
        host.call("n", "deviceInfo");
        JSONObject info = json(host.answer("n"));
        assertEquals("Band", info.getString("device_name"));
        assertEquals(BAND_MAC, info.getString("device_mac"));

        host.call("s1", "getDeviceStatus");
        JSONObject status = json(host.answer("s1"));
        // 76 is the battery level Host's constructor gives the band.
        assertEquals(76, status.getInt("device_power"));
        assertFalse(status.getBoolean("device_light"));
        assertFalse(status.getBoolean("notify_wx"));
        assertFalse(status.getBoolean("notify_permission"));
        assertTrue(host.band.config.getHealthyConfig().isEnable());
        assertEquals(1439, host.band.config.getHealthyConfig().getEnd());

        host.call("l", "setDeviceStatus", new JSONObject().put("device_light", true).put("notify_qq", true));
        assertEquals("ok:设置成功", host.answer("l"));
        assertTrue(host.band.config.getTurnWristLightingConfig().isEnable());
        host.call("f", "setDeviceStatus", new JSONObject().put("notify_wx", true).put("notify_sms", true));
        assertEquals("ok:设置成功", host.answer("f"));
        host.call("s2", "getDeviceStatus");
        status = json(host.answer("s2"));
        assertTrue(status.getBoolean("device_light"));
        assertTrue(status.getBoolean("notify_wx"));
        assertTrue(status.getBoolean("notify_sms"));
        // The second setDeviceStatus named only wx and sms, and qq now reads false, so each call
        // replaces every notification switch. device_light, left out of that call, keeps its
        // earlier value.
        assertFalse(status.getBoolean("notify_qq"));
        assertFalse(status.getBoolean("notify_phone"));
    }

    @Test
    public void aBandThatIsGoneOrFailsGetsAnErrorReply() throws Exception {
        Host host = new Host();
        host.call("n", "deviceInfo");
        assertEquals("error:设备未连接", host.answer("n"));
        host.call("s", "getDeviceStatus");
        assertEquals("error:设备未连接", host.answer("s"));
        host.connected().call("b", "beforeTest");
        Completable failedCommand = Completable.error(new IOException("no answer"));
        Single<Object> failedRequest = Single.error(new IOException("no answer"));
        try {
            // Every Completable assembled from here on is replaced by one that fails, so commands
            // such as find and setDeviceStatus answer with errors.
            RxJavaPlugins.setOnCompletableAssembly(command -> failedCommand);
            host.call("f", "find");
            assertEquals("error:寻找设备失败", host.answer("f"));
            host.call("l", "setDeviceStatus", new JSONObject().put("notify_wx", true));
            assertEquals("error:设置失败", host.answer("l"));
            // Singles now fail the same way. getHeartRate's error text differs while connected and
            // after close.
            RxJavaPlugins.setOnSingleAssembly(request -> failedRequest);
            host.call("h1", "getHeartRate", "u1");
            assertEquals("error:设备不可用", host.answer("h1"));
            host.band.close();
            host.call("h2", "getHeartRate", "u1");
            assertEquals("error:设备已断开", host.answer("h2"));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void scanListsOnlyTheMakersBandsAndStopsAtFive() throws Exception {
        Host host = new Host();
        host.call("s", "scan");
        // A band with a maker id other than 0x5448 is not listed, and the repeated first address
        // counts only once.
        Host.advertise("11:22:33:44:55:66", 0x1234);
        for (int i = 1; i <= 5; i++) {
            Host.advertise("C8:45:10:00:01:0" + i, 0x5448);
            if (i == 1) Host.advertise("C8:45:10:00:01:01", 0x5448);
        }
        // answer waits at most 10 s and a scan otherwise runs 20 s, so this reply comes from the
        // fifth distinct band. The list keeps the order the bands were heard in.
        JSONArray bands = new JSONArray(host.answer("s").substring(3));
        assertEquals(5, bands.length());
        for (int i = 0; i < 5; i++)
            assertEquals("C8:45:10:00:01:0" + (i + 1), bands.getJSONObject(i).getString("device_mac"));
    }

    @Test
    public void scanEndsAfter20sOrOnStopScan() throws Exception {
        // Moves RxJava's computation work, the scan's 20 s timer included, onto the main looper,
        // so idleFor advances it on the looper's clock instead of real time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.mainThread());
        try {
            Host host = new Host();
            host.call("s1", "scan");
            Host.advertise(BAND_MAC, 0x5448);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertTrue(host.answers.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // At 21 s the scan has ended and answered with the one band heard.
            assertEquals(1, new JSONArray(host.answer("s1").substring(3)).length());

            // Waits up to 5 s (250 × 20 ms) for the ended scan to drop its callback, so the next
            // advertise reaches s2's scan.
            for (int i = 0; i < 250 && !shadowOf(Host.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++)
                Thread.sleep(20);
            host.call("s2", "scan");
            Host.advertise(BAND_MAC, 0x5448);
            // stopScan answers the running scan at once with what it has heard, named as Host's
            // constructor set it.
            host.call("x", "stopScan");
            assertEquals("Band", new JSONArray(host.answer("s2").substring(3)).getJSONObject(0).getString("device_name"));

            // A scan started while one runs replaces it: the first one's 20 s end stops nothing.
            host.call("s3", "scan");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            host.call("s4", "scan");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // At 21 s s3's timer has passed, yet only s1 and s2 have answers, so s3 was never
            // answered.
            assertEquals(2, host.answers.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // s4 started at 10 s and ends at 30 s with no band advertised, hence an empty list.
            assertEquals("ok:[]", host.answer("s4"));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void findResetAndWeatherReachTheBand() throws Exception {
        Host host = new Host().connected();
        int finds = host.band.finds, resets = host.band.resets;
        host.call("f", "find");
        host.call("r", "reset");
        assertEquals(finds + 1, host.band.finds);
        assertEquals(resets + 1, host.band.resets);
        host.call("w", "setWeather", 1, 2, 25, 19, "Shenzhen");
        assertEquals("ok:保存成功", host.answer("w"));
        // setWeather's five arguments reach the band in order, joined with commas.
        assertEquals("1,2,25,19,Shenzhen", host.band.weather);
    }
}
