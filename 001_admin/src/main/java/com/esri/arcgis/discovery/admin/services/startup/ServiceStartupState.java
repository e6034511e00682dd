package com.esri.arcgis.discovery.admin.services.startup;

/**
 * How the start of a service went, on one machine or across its cluster.
 */
public enum ServiceStartupState {
    UNKNOWN, STARTED, STARTED_WITH_ERRORS, FAILED, TIMEOUT, CANCELED
}
