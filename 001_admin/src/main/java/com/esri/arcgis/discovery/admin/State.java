package com.esri.arcgis.discovery.admin;

/**
 * The running state of a machine, service or platform service.
 */
public enum State {
    STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
