/*
 * Turns admin failures into exceptions carrying a plain message, a cause, or both; for a log code,
 * the code's message text is used.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * A failure of an admin operation.
 */
public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminException(String message) {
        super(message);
    }

    public AdminException(Throwable cause) {
        super(cause);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The log code's message is read once, here, and kept as this exception's message.
     */
    public AdminException(LogCode logCode) {
        super(logCode.message());
    }

    public AdminException(LogCode logCode, Throwable cause) {
        super(logCode.message(), cause);
    }
}
