// Stand-in for the band SDK (com.htsmart.wristband2), which drives a device: the state of the connection.
package com.htsmart.wristband2.bean;



public enum ConnectionState {
    CONNECTING, CONNECTED, DISCONNECTED
}
