package com.esri.arcgis.discovery;

/**
 * What inside a service a request is meant for.
 */
public enum RequestTarget {
    SERVER_OBJECT
}
