package com.esri.arcgis.discovery.servicelib;

/**
 * A server context already holds as many instances as it was created for.
 */
public class AGSCapacityException extends AGSException {

    private static final long serialVersionUID = 1L;

    public AGSCapacityException(String message) {
        super(message);
    }
}
