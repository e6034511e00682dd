/*
 * Extends InvalidTokenException, so any handler for invalid tokens also catches expired ones.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * A token past its expiry.
 */
public class ExpiredTokenException extends InvalidTokenException {

    private static final long serialVersionUID = 1L;

    public ExpiredTokenException(String message) {
        super(message);
    }
}
