package com.esri.arcgis.discovery.admin;

/**
 * A failure of an admin operation.
 */
public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminException(String message) {
        super(message);
    }
}
