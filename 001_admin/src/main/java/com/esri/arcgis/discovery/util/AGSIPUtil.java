package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names of this machine, and of the site's other machines, on the network.
 */
public class AGSIPUtil extends IPUtil {

    /** Whether the two host names are the same, or resolve to the same address; false when either is null or unknown. */
    public static boolean isHostIdentical(String host, String otherHost) {
        if (host == null || otherHost == null) {
            return false;
        }
        if (host.equalsIgnoreCase(otherHost)) {
            return true;
        }
        try {
            return InetAddress.getByName(host).equals(InetAddress.getByName(otherHost));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Whether the host name resolves to an address. */
    public static boolean isValidHost(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
