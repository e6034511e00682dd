/*
 * Converts paths between Unix, Windows and Wine forms, where a Wine path is a Unix path with a
 * drive prefix in front and backslash separators. The prefix is worked out once at class load from
 * the ArcGIS home directory; it stays null on Windows or when that lookup fails.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class AGSOSUtil extends OSUtil {

    public static String wineDriveLtr = null;
    public static final String winPathSep = "\\";
    public static final String unixPathSep = "/";

    static { 
        if (!isWindows()) {
            String gisHome;
            try {
                gisHome = PathFinder.getArcGISHomeDir();
                if (gisHome.startsWith("")) {
                    wineDriveLtr = "";
                } else {
                    wineDriveLtr = "";
                }
            } catch(Exception e) {
                // wineDriveLtr stays null when the home directory can't be read
            }
        }
    };

    public static String unixToWinePath(String unixPath) {
        // Prefix the wine drive letter and switch to Windows separators
        return wineDriveLtr + unixPath.replace(unixPathSep,
                winPathSep);
    }

    public static String winToWinePath(String winPath) {
        return null;
    }

    /**
     * Reverses unixToWinePath: separators are swapped first, then every occurrence of the drive
     * prefix is removed.
     */
    public static String wineToUnixPath(String winePath) {
        return winePath.replace(winPathSep,  unixPathSep).replace(
                wineDriveLtr, "");
    }
    
    public static String toNativePath(String path) {
        if (isWine()) {
            return wineToUnixPath(path);
        }
        return path;
    }
}
