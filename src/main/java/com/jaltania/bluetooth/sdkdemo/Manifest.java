/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.jaltania.bluetooth.sdkdemo;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String sdkdemo = "getui.permission.GetuiService.com.zhj.bluetooth.sdkdemo";

        public permission() {
        }
    }
}
