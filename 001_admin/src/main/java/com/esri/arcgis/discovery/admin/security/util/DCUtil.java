package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Where the server is installed.
 */
public class DCUtil {

    /** The server's home folder. */
    public static String getArcGISServerHomeDir() {
        return PathFinder.getArcGISHomeDir();
    }
}
