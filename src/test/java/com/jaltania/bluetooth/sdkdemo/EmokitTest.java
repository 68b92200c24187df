/*
 * Runs Emokit against a local EmotionServer started for each ask. The server's url is handed over
 * through the emokit.url system property. The finally clears the property and stops the server
 * even when request throws, so each ask starts clean. With the first key the answer carries the
 * mood codes and texts checked; with another key request returns null.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.EmotionServer;

@RunWith(RobolectricTestRunner.class)
public class EmokitTest {

    private static JSONObject ask(String appKey) throws Exception {
        EmotionServer api = new EmotionServer(appKey).start();
        System.setProperty("emokit.url", api.url());
        try {
            return new Emokit().setUserId("u1").setCheckdata(Arrays.asList(72, 75, 90)).request();
        } finally {
            System.clearProperty("emokit.url");
            api.stop();
        }
    }

    @Test
    public void heartRatesGiveMoodCodesAndTexts() throws Exception {
        JSONObject mood = ask("YOUR_APP_KEY");
        assertEquals("YC+", mood.getString("rc_main"));
        assertEquals("平和；美好；理智；祥和；", mood.getString("rc_main_text"));
        assertEquals("YL-", mood.getString("rc_minor"));
        assertEquals("紧张；失调；失控；宣泄；人际关系敏感症倾向", mood.getString("rc_minor_text"));
    }

    @Test
    public void anAnswerWithoutResultGivesNull() throws Exception {
        assertNull(ask("another key"));
    }
}
