package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

/**
 * A client request on its way to the service with the fully qualified name {@link #fqsn}.
 */
public class ServiceRequest {

    public final String fqsn;
    public final Request request;

    public ServiceRequest(String fqsn, Request request) {
        this.fqsn = fqsn;
        this.request = request;
    }
}
