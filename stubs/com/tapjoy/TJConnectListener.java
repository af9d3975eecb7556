/*
 * Stand-in for Tapjoy (see Tapjoy).
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
