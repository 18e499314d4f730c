package com.app.bestpianoinstrumentalrichardclayderman;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network interface up besides loopback.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces to list: offline.
        }
        return false;
    }
}
