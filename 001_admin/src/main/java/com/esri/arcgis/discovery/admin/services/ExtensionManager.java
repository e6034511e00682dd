package com.esri.arcgis.discovery.admin.services;

/**
 * The manager of the extensions that services load; its files are picked by {@link ExtensionFileFilter}.
 */
public class ExtensionManager {
}
