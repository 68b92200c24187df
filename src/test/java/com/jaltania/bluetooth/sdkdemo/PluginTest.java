/*
 * Checks that the app starts as ZhiHuiJuApplication and that the host loads BlePlugin2. It then
 * drives plug-in calls through Host: saving a user profile and reading it back, and resolving a
 * content URI to a file path.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void appStartsAndHostLoadsThePlugin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZhiHuiJuApplication);
        assertEquals(RuntimeEnvironment.getApplication(), ZhiHuiJuApplication.getInstance());
        assertTrue(Host.plugin() instanceof BlePlugin2);
    }

    @Test
    public void saveUserThenGetUser() throws Exception {
        Host host = new Host();
        // Before any save, getUser returns the string "false" rather than null or an error.
        assertEquals("false", host.call("g1", "getUser"));
        host.call("s1", "saveUser", new JSONObject("{\"id\":\"u7\",\"age\":31,\"gender\":2,\"height\":162,\"weight\":55}"));
        // saveUser answers through callback s1 as status:message, while getUser returns its value
        // straight from call.
        assertEquals("ok:保存成功", host.answer("s1"));
        JSONObject user = new JSONObject((String) host.call("g2", "getUser"));
        assertEquals("u7", user.getString("id"));
        assertEquals(162, user.getInt("height"));
    }

    @Test
    public void getFilePathOfContentUri() throws Exception {
        Host host = new Host();
        String path = (String) host.call("f1", "getFilePath", "content://media/external/images/media/42");
        // The path comes back as a quoted JS string literal, and JSONTokener turns it into the
        // plain path.
        assertEquals("/storage/emulated/0/DCIM/IMG_42.jpg", new JSONTokener(path).nextValue());
    }
}
