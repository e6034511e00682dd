package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;

/**
 * Reads a service's configuration for the actors.
 */
public class ServiceConfigurationWrapper {

    /** The service from the site's configuration store, or null when there is none. */
    public static Service getService(String folder, String name, String type) throws Exception {
        return ServiceManager.getInstance().getService(folder, name, type);
    }
}
