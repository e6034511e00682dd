package com.esri.arcgis.discovery.util;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

    /** Whether the exception, or any exception in its chain of causes, is of the given type. */
    public static boolean contains(Throwable exception, Class<? extends Throwable> type) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
