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

    /** Whether the message of the exception, or of any exception in its chain of causes, holds the text. */
    public static boolean containsMessage(Throwable exception, String text) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
