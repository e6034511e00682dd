package com.esri.arcgis.discovery.admin.client;

/**
 * A call to a peer machine's admin API failed; the cause tells why.
 */
public class AdminClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AdminClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
