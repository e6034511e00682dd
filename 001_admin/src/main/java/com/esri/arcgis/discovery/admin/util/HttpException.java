package com.esri.arcgis.discovery.admin.util;

/**
 * A peer answered a request with an error status; the code is the one it gave.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
