package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Ignores the disposable. The plugin reference is held but not used.
 */
class NoopDisposableConsumer implements Consumer<Disposable> {
    final BlePlugin2 plugin;

    NoopDisposableConsumer(BlePlugin2 plugin) {
        this.plugin = plugin;
    }

    @Override
    public void accept(Disposable disposable) throws Exception {

    }
}
