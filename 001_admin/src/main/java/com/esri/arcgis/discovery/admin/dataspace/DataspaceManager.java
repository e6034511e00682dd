package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The manager of the site's data items, as service management providers are handed it when they
 * are initialized.
 */
public class DataspaceManager {
}
