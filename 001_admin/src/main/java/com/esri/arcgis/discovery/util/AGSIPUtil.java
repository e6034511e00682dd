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
}
