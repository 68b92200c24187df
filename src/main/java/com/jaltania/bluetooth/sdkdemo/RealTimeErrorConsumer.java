/*
 * Logs a live measurement failure as a warning; getHeartRate sends the page no reply for it.
 */
package com.jaltania.bluetooth.sdkdemo;

import android.util.Log;

import io.reactivex.functions.Consumer;

class RealTimeErrorConsumer implements Consumer<Throwable> {
    @Override
    public void accept(Throwable throwable) throws Exception {
        Log.w("RealTimeData", "RealTimeData", throwable);
    }
}
