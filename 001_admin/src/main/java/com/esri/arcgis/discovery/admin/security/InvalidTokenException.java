package com.esri.arcgis.discovery.admin.security;

/**
 * A token that cannot be accepted: it does not decrypt, cannot be read, or does not fit the request.
 */
public class InvalidTokenException extends AGSSecurityException {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(Throwable cause) {
        super(cause);
    }
}
