package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * A failure of the site's security: its token service or identity stores.
 */
public class AGSSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public AGSSecurityException(String message) {
        super(message);
    }

    public AGSSecurityException(Throwable cause) {
        super(cause);
    }

    public AGSSecurityException(LogCode logCode, Throwable cause) {
        super(logCode.message(), cause);
    }
}
