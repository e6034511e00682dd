package com.esri.arcgis.discovery.logging;

/**
 * A numbered log message whose text comes from a message bundle.
 */
public interface LogCode {

    int value();

    String message();

    LogCode params(Object... params);
}
