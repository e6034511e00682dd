package com.esri.arcgis.discovery.admin;

/**
 * The site cannot be reached: its connection file or configuration store is missing or unusable.
 */
public class InvalidSiteException extends AdminException {

    private static final long serialVersionUID = 1L;

    public InvalidSiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
