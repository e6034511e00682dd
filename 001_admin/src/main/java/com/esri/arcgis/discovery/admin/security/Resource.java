package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/**
 * A service of the site as a resource that privileges are granted on.
 */
public class Resource extends FQServiceName {

    public Resource(String folderName, String serviceName, String serviceType) {
        super(folderName, serviceName, serviceType);
    }
}
