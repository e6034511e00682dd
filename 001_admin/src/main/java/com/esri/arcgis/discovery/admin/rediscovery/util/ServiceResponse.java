package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Response;

/**
 * A service's answer to a {@link ServiceRequest}.
 */
public class ServiceResponse {

    public final Response response;

    public ServiceResponse(Response response) {
        this.response = response;
    }
}
