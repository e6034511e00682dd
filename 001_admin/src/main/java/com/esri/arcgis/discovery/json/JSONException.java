package com.esri.arcgis.discovery.json;

/**
 * Unchecked error of this package's JSON types, raised on malformed text, a missing key or a
 * value of the wrong type.
 */
public class JSONException extends org.json.JSONException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
