package com.esri.arcgis.discovery.util;

/**
 * Argument checks.
 */
public class Args {

    /**
     * @throws IllegalArgumentException if any of the arguments is null
     */
    public static void checkForNull(Object... args) {
        if (args == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new IllegalArgumentException("Argument " + i + " is null.");
            }
        }
    }
}
