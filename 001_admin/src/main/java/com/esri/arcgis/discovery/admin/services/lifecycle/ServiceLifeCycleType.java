package com.esri.arcgis.discovery.admin.services.lifecycle;

/**
 * What happened to a service in its life.
 */
public enum ServiceLifeCycleType {
    UNKNOWN, CREATED, EDITED, RENAMED
}
