/*
 * Lets tests drive the plug-in the way the host app would. The plug-in class is read from the
 * assets' feature entry and built once per process, so every Host shares one instance and the
 * state it keeps. The band is the WristbandApplication manager, also shared, and each new Host
 * resets it. Calls go through invoke by reflection, callbacks land in answers, and answer polls
 * the main looper until one arrives. advertise and Media supply the scan results and media rows
 * the plug-in reads.
 */
package com.jaltania.bluetooth.sdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.htsmart.wristband2.WristbandApplication;
import com.htsmart.wristband2.WristbandManager;
import com.htsmart.wristband2.bean.WristbandConfig;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the example and the tests: it loads the plug-in that the feature
 * registration names (once per process, as the host keeps it), makes page calls and hears their
 * callbacks. It plays the phone's part too: the band, its advertising, and the media store.
 */
class Host implements IWebview {
    static final String BAND_MAC = "C8:45:10:00:00:01";
    private static Object plugin;

    /**
     * Callbacks can arrive from background threads while answer reads the list, so it is
     * synchronized and answer scans it under its lock.
     */
    final List<String[]> answers = Collections.synchronizedList(new ArrayList<>());
    final WristbandManager band = WristbandApplication.getWristbandManager();

    /** A new page on a phone whose band is in range, with its sample state, not connected. */
    Host() throws Exception {
        // close runs before the fields are reset, so each test starts with the band disconnected.
        band.close();
        band.bandAddress = BAND_MAC;
        band.inRange = true;
        band.battery = 76;
        band.config = new WristbandConfig();
        band.stored.clear();
        band.readings.clear();
        band.notifications.clear();
        // Granted here so the plug-in's permission checks pass for scanning and connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        // "Band" is the name the tests expect from deviceInfo and scan results.
        shadowOf(adapter().getRemoteDevice(BAND_MAC)).setName("Band");
        // Registers Media under MediaStore's authority, so the plug-in's media queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** The same page once user u1 (180 cm, 75 kg, male) is saved and connected to the band. */
    Host connected() throws Exception {
        call("u", "saveUser", new JSONObject("{\"id\":\"u1\",\"age\":30,\"gender\":1,\"height\":180,\"weight\":75}"));
        call("c", "connect", BAND_MAC);
        // Any other answer, an error or nothing after 10 s, fails with every answer heard so far.
        if (!"ok:success".equals(answer("c"))) throw new AssertionError(answers.toString());
        return this;
    }

    static Object plugin() throws Exception {
        if (plugin == null) {
            InputStream in = RuntimeEnvironment.getApplication().getAssets().open("data/dcloud_properties.xml");
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            in.transferTo(xml);
            // The greedy leading .* makes this pick the value of the last feature element. An
            // element with value="a.B" gives "a.B". With no match the whole XML is left and
            // Class.forName throws.
            String name = xml.toString("UTF-8").replaceAll("(?s).*<feature [^>]*value=\"([^\"]+)\".*", "$1");
            plugin = Class.forName(name).getDeclaredConstructor().newInstance();
        }
        return plugin;
    }

    @Override
    public void onCallback(String callbackId, int status, String message) {
        // Stores the callback id and the message prefixed "ok:" or "error:". Any status other than
        // OK counts as an error.
        answers.add(new String[]{callbackId, (status == JSUtil.OK ? "ok:" : "error:") + message});
    }

    /** Calls the plug-in as the page does, args holding the callback id second to last. */
    Object invoke(String method, JSONArray args) throws Exception {
        // The plug-in method must be public and take (IWebview, JSONArray). Idling the main looper
        // afterwards runs work it posted there, so quick answers are already in answers on return.
        Object value = plugin().getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(plugin(), this, args);
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    Object call(String callbackId, String method, Object... values) throws Exception {
        JSONArray args = new JSONArray();
        for (Object value : values) args.put(value);
        // Appends the callback id and then "page", so call("c", "connect", mac) sends [mac, "c",
        // "page"].
        return invoke(method, args.put(callbackId).put("page"));
    }

    /** The latest answer to the callback, "ok:…" or "error:…", waiting up to 10 s for one. */
    String answer(String callbackId) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit. Scanning from the end finds the latest answer
        // for the id, and null means none came.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (answers) {
                for (int j = answers.size() - 1; j >= 0; j--)
                    if (answers.get(j)[0].equals(callbackId)) return answers.get(j)[1];
            }
            Thread.sleep(20);
        }
        return null;
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A band nearby advertising the maker id, heard by the scan that is running. */
    static void advertise(String mac, int makerId) throws InterruptedException {
        List<ScanCallback> callbacks = new ArrayList<>();
        // Waits up to 5 s for a scan to register its callback, idling the main looper so a scan
        // started from there can begin.
        for (int i = 0; i < 250 && callbacks.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            callbacks.addAll(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks());
            if (callbacks.isEmpty()) Thread.sleep(20);
        }
        // Advertising data: length 5, AD type 0xFF for manufacturer-specific data, the maker id
        // low byte first, then two payload bytes. For example, 0x5448 gives 0x48 then 0x54.
        byte[] adv = {5, (byte) 0xFF, (byte) makerId, (byte) (makerId >> 8), 1, 2};
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(adv), -60,
                SystemClock.elapsedRealtimeNanos());
        // Only the first registered callback hears the result.
        callbacks.get(0).onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's media store: a picture's row holds its file's path. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Ignores projection and selection and always returns one row. A uri ending in 42
            // gives the path of IMG_42.jpg under DCIM.
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/IMG_" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG. insert, delete and update below change nothing.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
