package com.jaltania.bluetooth.sdkdemo;

import io.reactivex.functions.Action;

/**
 * Does nothing; the measurement's completion and disposal both take it.
 */
class NoopAction implements Action {
    @Override
    public void run() throws Exception {

    }
}
