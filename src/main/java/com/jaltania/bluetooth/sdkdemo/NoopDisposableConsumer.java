/*
 * Serves as the do-nothing onSubscribe callback for the live measurement subscription in
 * BlePlugin2.getHeartRate.
 */
package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Ignores the disposable.
 */
class NoopDisposableConsumer implements Consumer<Disposable> {
    @Override
    public void accept(Disposable disposable) throws Exception {

    }
}
