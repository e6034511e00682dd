package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kinds of data items. IGNORE marks a look-up key, never a registered item.
 */
public enum DataItemType {
    CONTAINER,
    FOLDER,
    EGDB,
    CLOUD_STORE,
    IGNORE
}
