package com.esri.arcgis.discovery.util;

/**
 * Tells which operating system the program runs on.
 */
public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    /** The native runtime runs under Wine on every system other than Windows. */
    public static boolean isWine() {
        return !isWindows();
    }
}
