package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Tells this machine's names and addresses from others.
 */
public class IPUtil {

    /**
     * Whether the host is this machine: localhost, this machine's host name, or an address that is a
     * loopback address or one of this machine's network interfaces; false when the host is unknown.
     */
    public static boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase(local.getHostName())
                    || host.equalsIgnoreCase(local.getCanonicalHostName())) {
                return true;
            }
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
