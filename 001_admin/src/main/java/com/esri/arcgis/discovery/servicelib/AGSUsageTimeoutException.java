package com.esri.arcgis.discovery.servicelib;

/**
 * A request held a server object longer than its usage time allows.
 */
public class AGSUsageTimeoutException extends AGSException {

    private static final long serialVersionUID = 1L;

    public AGSUsageTimeoutException(String message) {
        super(message);
    }
}
