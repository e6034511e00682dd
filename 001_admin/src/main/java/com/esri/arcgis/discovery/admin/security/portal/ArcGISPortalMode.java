package com.esri.arcgis.discovery.admin.security.portal;

/**
 * How a portal holds its organizations: one (single tenant) or many (multi tenant).
 */
public enum ArcGISPortalMode {
    SINGLE_TENANT,
    MULTI_TENANT;

    /** The mode a portal names ("singletenant", "multitenant"). */
    static ArcGISPortalMode fromName(String name) {
        return "multitenant".equalsIgnoreCase(name) ? MULTI_TENANT : SINGLE_TENANT;
    }
}
