/*
 * Runs the plug-in's upload paths against a local HealthServer. Before each test a fresh server
 * starts, the band is connected, and init points the plug-in at that server; afterwards the server
 * stops. Each test fills the band's stored batches or real-time readings and calls syncData or
 * getHeartRate. It then waits for the upload to end and checks both the callback answer and the
 * records that the server kept for user u1.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htsmart.wristband2.bean.HealthyDataResult;
import com.htsmart.wristband2.bean.SyncDataRaw;
import com.ks.android.util.Storage;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.HealthServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A fixed base time in epoch ms, so that record times and sleep lengths come out exact.
     */
    private static final long T = 1700000000000L;
    private HealthServer server;
    private Host host;

    @Before
    public void connect() throws Exception {
        server = new HealthServer().start();
        host = new Host().connected();
        // init must come after the server has started, because it hands the plug-in this server's
        // host.
        host.call("i", "init", new JSONObject().put("host", server.host()));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void store(int type, String records) {
        // Each batch is UTF-8 text with one record per line. The types are those SyncDataRaw
        // lists: 1 steps, 2 sleep, 3 heart rate, 4 oxygen, 5 blood pressure, 17 temperature.
        host.band.stored.add(new SyncDataRaw(type, records.getBytes(StandardCharsets.UTF_8)));
    }

    /** The answer, once the upload that gave it is over. */
    private String uploaded(String callbackId) throws Exception {
        String answer = host.answer(callbackId);
        // The callback can fire before the upload ends, so this polls every 20 ms until
        // BlePlugin2's health_data is null again. It gives up after 250 rounds, about 5 s, and
        // returns the answer anyway.
        for (int i = 0; i < 250 && ((BlePlugin2) Host.plugin()).health_data != null; i++) Thread.sleep(20);
        return answer;
    }

    /**
     * Matches records by field rather than by position, since their order is not asserted. It
     * returns the first match and fails with the whole array when none has the key.
     */
    private static JSONObject find(JSONArray records, String key) throws Exception {
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).has(key)) return records.getJSONObject(i);
        throw new AssertionError(key + " not in " + records);
    }

    @Test
    public void syncUploadsTheBandsRecords() throws Exception {
        store(3, T + ",72\n" + (T + 60000) + ",0");
        store(17, T + ",36.5,33.1\n" + (T + 60000) + ",-1,0");
        store(5, T + ",121,79\n" + (T + 60000) + ",0,0");
        store(4, T + ",98\n" + (T + 60000) + ",0");
        store(1, T + ",1000,0,0\n" + (T + 60000) + ",500,0.4,20\n" + (T + 120000) + ",0,0,0");
        // Sleep stretches as start,end,status: deep for 600000 ms, light for 300000 ms, awake for
        // 120000 ms, then a zero-length deep one. Below they are asserted in seconds: 600, 300 and
        // 120.
        store(2, T + "," + (T + 600000) + ",1\n" + (T + 600000) + "," + (T + 900000) + ",2\n"
                + (T + 900000) + "," + (T + 1020000) + ",3\n" + (T + 1020000) + "," + (T + 1020000) + ",1");
        host.call("s", "syncData", "u1");
        // The answer ends with the number of records uploaded, which the server's count below
        // matches.
        assertEquals("ok:同步成功:10", uploaded("s"));
        // A finished sync removes the batches from the band, so a later sync cannot send them
        // again.
        assertTrue(host.band.stored.isEmpty());

        JSONArray records = server.received("u1");
        assertEquals(10, records.length());
        assertEquals(72, find(records, "h").getInt("h"));
        assertEquals(79, find(records, "dbp").getInt("dbp"));
        assertEquals(98, find(records, "o").getInt("o"));
        assertEquals(36.5, find(records, "tp").getDouble("tp"), 0.01);
        // Steps without distance and calories get them from the profile: 180 cm male, 75 kg.
        JSONObject steps = find(records, "s");
        assertEquals(1000, steps.getInt("s"));
        // 1000 steps give 0.747 km, so calories come to 0.78 × 75 × 0.747 ≈ 43.70.
        assertEquals(0.747, steps.getDouble("dis"), 0.001);
        assertEquals(0.78 * 75 * 0.747, steps.getDouble("cal"), 0.01);
        assertEquals(600, find(records, "slpD").getInt("slpD"));
        assertEquals(300, find(records, "slpL").getInt("slpL"));
        assertEquals(120, find(records, "slpS").getInt("slpS"));
        // The time is T + 1020000, where the awake stretch ends and the zero-length stretch
        // starts.
        assertEquals(T + 1020000, find(records, "slpS").getLong("t"));
    }

    @Test
    public void aFailedUploadIsKeptAndSentWithTheNext() throws Exception {
        // Starting and stopping this server at once leaves a port with nothing listening, so the
        // upload cannot connect.
        HealthServer down = new HealthServer().start();
        down.stop();
        host.call("i2", "init", new JSONObject().put("host", down.host()));
        store(3, T + ",72\n" + (T + 60000) + ",75");
        host.call("s1", "syncData", "u1");
        assertEquals("error:同步失败，存储到本地", uploaded("s1"));
        // Both heart-rate records, 72 and 75, are kept in Storage under fail_data.
        assertEquals(2, ((JSONArray) Storage.get("fail_data")).length());

        // With the live server back, the next sync sends the 2 kept records plus the new oxygen
        // record, 3 in all, and then clears fail_data.
        host.call("i3", "init", new JSONObject().put("host", server.host()));
        store(4, T + ",97");
        host.call("s2", "syncData", "u1");
        assertEquals("ok:同步成功:3", uploaded("s2"));
        assertEquals(3, server.received("u1").length());
        assertEquals(null, Storage.get("fail_data"));
    }

    @Test
    public void heartRateMeasuresTenThenUploads() throws Exception {
        host.band.readings.add(new HealthyDataResult(70, 0, 0, 0, 0, 0));
        host.call("h1", "getHeartRate", "u1");
        // The real-time stream never completes, so the first measurement is still running and this
        // second call is refused.
        host.call("h2", "getHeartRate", "u1");
        assertEquals("error:正在检测中.", host.answer("h2"));
        // Once beforeTest answers ok:success, a new getHeartRate is accepted.
        host.call("b", "beforeTest");
        assertEquals("ok:success", host.answer("b"));

        host.band.readings.clear();
        // Six readings, with heart rates 80 to 85 and oxygen 97.
        for (int i = 0; i < 6; i++) host.band.readings.add(new HealthyDataResult(80 + i, 0, 0, 97, 0, 0));
        host.call("h3", "getHeartRate", "u1");
        // 1 kept from the first measurement, then 2 a reading: 9 after the 4th, 11 after the 5th.
        assertEquals("ok:同步成功:11", uploaded("h3"));
        JSONArray records = server.received("u1");
        assertEquals(11, records.length());
        // Index 0 holds the kept 70, and reading 80+k fills indexes 2k+1 and 2k+2 with its heart
        // rate first. Index 9 is therefore the fifth reading, 84, and the sixth reading is not in
        // this upload.
        assertEquals(84, records.getJSONObject(9).getInt("h"));
    }
}
