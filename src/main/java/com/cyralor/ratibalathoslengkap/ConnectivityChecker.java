/*
 * Tells whether the device looks online by walking the JVM's network interfaces; it looks only at
 * interface state, not at whether any host can be reached.
 */
package com.cyralor.ratibalathoslengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when the device has a network interface that is up and is not loopback.
     */
    static boolean isOnline() {

        try {

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // getNetworkInterfaces returns null when there are no interfaces, and that counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {

                NetworkInterface networkInterface = interfaces.nextElement();

                if (networkInterface.isUp() && ! networkInterface.isLoopback()) {

                    return true;
                }
            }
        }
        catch (SocketException e) {

        }

        // A SocketException while listing or querying interfaces also lands here and reads as
        // offline.
        return false;
    }
}
