package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.functions.Action;

/**
 * Does nothing when the measurement is disposed.
 */
class NoopDisposeAction implements Action {
    @Override
    public void run() throws Exception {

    }
}
