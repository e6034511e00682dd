package com.esri.arcgis.discovery.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names of this machine on the network.
 */
public class AGSIPUtil {

    /** This machine's fully qualified host name, as name resolution gives it. */
    public static String getFQLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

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
}
