package com.esri.arcgis.discovery.admin.system;

/**
 * Where an async job is in its run.
 */
public enum AsyncJobStatus {
    EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
