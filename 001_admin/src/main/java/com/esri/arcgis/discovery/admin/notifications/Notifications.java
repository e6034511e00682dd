package com.esri.arcgis.discovery.admin.notifications;

/**
 * What the site tells its subscribers about.
 */
public enum Notifications {
    PLATFORM_SERVICE_STARTED, PLATFORM_SERVICE_STOPPED
}
