package com.esri.arcgis.discovery.admin.store;

/**
 * Where a site's configuration store lives. Only FILESYSTEM stores can be connected here.
 */
public enum ConfigStoreType {
    FILESYSTEM,
    AMAZON,
    AZURE
}
