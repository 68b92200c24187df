// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: the manager of one band
// over Bluetooth. The band's side (its MAC, whether it is in range, its battery, settings, stored
// records and real-time readings) is plain state that the example and the tests set, as the band
// would; what the band is sent is kept here, so that a run can see it.
package com.htsmart.wristband2;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.htsmart.wristband2.bean.BatteryStatus;
import com.htsmart.wristband2.bean.ConnectionError;
import com.htsmart.wristband2.bean.ConnectionState;
import com.htsmart.wristband2.bean.HealthyDataResult;
import com.htsmart.wristband2.bean.SyncDataRaw;
import com.htsmart.wristband2.bean.WristbandConfig;
import com.htsmart.wristband2.bean.WristbandNotification;
import com.htsmart.wristband2.bean.config.HealthyConfig;
import com.htsmart.wristband2.bean.config.NotificationConfig;
import com.htsmart.wristband2.bean.config.TurnWristLightingConfig;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WristbandManager {
    private static final String TAG = "Wristband";

    // The band's side
    public String bandAddress = "";
    public boolean inRange = true;
    public int battery = 100;
    public WristbandConfig config = new WristbandConfig();
    public final List<SyncDataRaw> stored = new ArrayList<>();
    public final List<HealthyDataResult> readings = new ArrayList<>();

    // What the band was sent
    public String userId;
    public boolean male;
    public int age;
    public float height;
    public float weight;
    public final List<WristbandNotification> notifications = new ArrayList<>();
    public String weather;
    public int finds;
    public int resets;

    private final PublishSubject<ConnectionState> states = PublishSubject.create();
    private final PublishSubject<ConnectionError> errors = PublishSubject.create();
    private RxBleDevice device;
    private String connectedAddress;
    private boolean bindOrLogin;
    private volatile boolean syncing;

    public Observable<ConnectionState> observerConnectionState() {
        return states;
    }

    public Observable<ConnectionError> observerConnectionError() {
        return errors;
    }

    /**
     * Connects when the band with that MAC is in range, and gives it the user's profile.
     */
    public void connect(String address, String userId, boolean bind, boolean sex, int age, float height, float weight) {
        device = WristbandApplication.getRxBleClient().getBleDevice(address);
        bindOrLogin = bind;
        states.onNext(ConnectionState.CONNECTING);
        if (inRange && address.equalsIgnoreCase(bandAddress)) {
            this.userId = userId;
            this.male = sex;
            this.age = age;
            this.height = height;
            this.weight = weight;
            connectedAddress = address;
            states.onNext(ConnectionState.CONNECTED);
        } else {
            errors.onNext(new ConnectionError(new IOException("No band at " + address), false));
            states.onNext(ConnectionState.DISCONNECTED);
        }
    }

    public void close() {
        device = null;
        connectedAddress = null;
        states.onNext(ConnectionState.DISCONNECTED);
    }

    public boolean isConnected() {
        return connectedAddress != null;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    public BluetoothDevice getConnectedDevice() {
        return isConnected() ? device.getBluetoothDevice() : null;
    }

    public RxBleDevice getRxBleDevice() {
        return device;
    }

    public boolean isBindOrLogin() {
        return bindOrLogin;
    }

    public boolean isSyncingData() {
        return syncing;
    }

    public Single<BatteryStatus> requestBattery() {
        return Single.fromCallable(() -> new BatteryStatus(battery));
    }

    public Single<WristbandConfig> requestWristbandConfig() {
        return Single.fromCallable(() -> config.copy());
    }

    public Completable setHealthyConfig(HealthyConfig healthyConfig) {
        return Completable.fromAction(() -> config.setHealthyConfig(healthyConfig));
    }

    public Completable setTurnWristLightingConfig(TurnWristLightingConfig lightingConfig) {
        return Completable.fromAction(() -> config.setTurnWristLightingConfig(lightingConfig));
    }

    public Completable setNotificationConfig(NotificationConfig notificationConfig) {
        return Completable.fromAction(() -> config.setNotificationConfig(notificationConfig));
    }

    public Completable sendWristbandNotification(WristbandNotification notification) {
        return Completable.fromAction(() -> notifications.add(notification));
    }

    public Completable findWristband() {
        return Completable.fromAction(() -> finds++);
    }

    public void resetWristband() {
        resets++;
        Log.d(TAG, "reset");
    }

    public Completable setWeather(int weatherToday, int weatherTomorrow, int temperatureToday, int temperatureTomorrow, String location) {
        return Completable.fromAction(() -> weather = weatherToday + "," + weatherTomorrow + ","
                + temperatureToday + "," + temperatureTomorrow + "," + location);
    }

    /**
     * Emits the stored batches, then clears them from the band.
     */
    public Observable<SyncDataRaw> syncData() {
        return Observable.defer(() -> {
            syncing = true;
            List<SyncDataRaw> batches = new ArrayList<>(stored);
            for (SyncDataRaw batch : batches) batch.setConfig(config.copy());
            return Observable.fromIterable(batches)
                    .doOnComplete(() -> stored.removeAll(batches))
                    .doFinally(() -> syncing = false);
        });
    }

    /**
     * The real-time measurement: the band's readings, and it runs until it is disposed.
     */
    public Observable<HealthyDataResult> openHealthyRealTimeData() {
        return Observable.defer(() -> Observable.fromIterable(new ArrayList<>(readings)))
                .concatWith(Observable.<HealthyDataResult>never());
    }
}
