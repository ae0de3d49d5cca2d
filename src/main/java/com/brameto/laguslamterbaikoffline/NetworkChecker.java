/*
 * Checks the network by walking the java.net interface list, with no Android service involved.
 */
package com.brameto.laguslamterbaikoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether any network other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up and is not loopback counts, whether or not it reaches
                // the internet.
                if (!networkInterface.isLoopback() && networkInterface.isUp()) return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is treated as no network.
            return false;
        }
        return false;
    }
}
