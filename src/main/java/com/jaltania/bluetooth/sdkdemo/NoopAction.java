package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.functions.Action;

/**
 * Does nothing when the measurement completes.
 */
class NoopAction implements Action {
    @Override
    public void run() throws Exception {

    }
}
