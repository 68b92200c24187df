/*
 * Replays a calls file against the plug-in through a Host that also prints every callback, with a
 * local HealthServer for the health data. Before the calls run, the band gets stored records and
 * readings for measurements. Afterwards the program prints what the server received for u1 and
 * stops it.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.htsmart.wristband2.bean.HealthyDataResult;
import com.htsmart.wristband2.bean.SyncDataRaw;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.HealthServer;

/**
 * The example: the host's part on a phone that Robolectric stands in for. The app starts from its
 * manifest, the plug-in is loaded by its registration, and each line of the calls file is a page
 * call: the method's name, then its JSON arguments with the callback id second to last (${host}
 * stands for the health server's host). It prints what each call returns and each callback.
 * Run: mvn test -Dtest=Example -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        HealthServer server = new HealthServer().start();
        Host page = new Host() {
            @Override
            public void onCallback(String callbackId, int status, String message) {
                super.onCallback(callbackId, status, message);
                // The last entry of answers is the one super.onCallback has just added.
                System.out.println("  callback " + callbackId + " " + answers.get(answers.size() - 1)[1]);
            }
        };
        // The band: its stored records, and its readings when a measurement runs.
        long t = System.currentTimeMillis() - 3600000;
        // Each record is text of comma-separated fields starting with a time in milliseconds. The
        // second line here is 600000 ms, ten minutes, after the first.
        page.band.stored.add(new SyncDataRaw(3, (t + ",68\n" + (t + 600000) + ",74").getBytes(StandardCharsets.UTF_8)));
        page.band.stored.add(new SyncDataRaw(1, (t + ",2400,0,0").getBytes(StandardCharsets.UTF_8)));
        page.band.stored.add(new SyncDataRaw(2, (t + "," + (t + 1800000) + ",1").getBytes(StandardCharsets.UTF_8)));
        // Three readings whose first value runs 72, 73, 74.
        for (int i = 0; i < 3; i++) page.band.readings.add(new HealthyDataResult(72 + i, 78, 118, 98, 36.6f, 33.2f));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) continue;
            System.out.println(line);
            // Splits at the first space only, so the JSON part may itself contain spaces.
            String[] call = line.split(" ", 2);
            JSONArray args = new JSONArray(call[1].replace("${host}", server.host()));
            int heard = page.answers.size();
            Object value = page.invoke(call[0], args);
            if (value != null) System.out.println("  returns " + value);
            // A scan needs a band advertising to have anything to answer with.
            if ("scan".equals(call[0])) Host.advertise(Host.BAND_MAC, 0x5448);
            // Answers from background threads: up to 2 s for the first.
            for (int i = 0; value == null && i < 100 && page.answers.size() == heard; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("health server holds for u1: " + server.received("u1"));
        server.stop();
    }
}
