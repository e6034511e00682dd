package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The answer to a {@link Request}; a failed request's response carries the exception.
 */
public abstract class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private Throwable exception;

    public Response() {
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
