package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.functions.Action;

/**
 * Does nothing. The plugin reference is held but not used.
 */
class NoopActionTwo implements Action {
    final BlePlugin2 plugin;

    NoopActionTwo(BlePlugin2 plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() throws Exception {

    }
}
