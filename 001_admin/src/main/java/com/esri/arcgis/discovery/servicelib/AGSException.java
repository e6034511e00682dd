package com.esri.arcgis.discovery.servicelib;

/**
 * A failure of a server context or of a utility object in it.
 */
public class AGSException extends Exception {

    private static final long serialVersionUID = 1L;

    public AGSException(String message) {
        super(message);
    }

    public AGSException(String message, Throwable cause) {
        super(message, cause);
    }

    public AGSException(Throwable cause) {
        super(cause);
    }
}
