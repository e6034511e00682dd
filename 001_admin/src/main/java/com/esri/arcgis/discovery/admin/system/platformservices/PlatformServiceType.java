package com.esri.arcgis.discovery.admin.system.platformservices;

/**
 * The kinds of platform service.
 */
public enum PlatformServiceType {
    MESSAGE_BUS, COMPUTE_PLATFORM, SYNCHRONIZATION_SERVICE
}
