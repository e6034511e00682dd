package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * Asks the app server to do something (the event) to one service or to all of them (the resource).
 */
public class ManagementRequest {

    public enum Resource {
        SERVICE,
        SERVICES_MANAGER
    }

    public enum Event {
        START,
        STOP,
        STATS,
        INITIALIZE,
        INITIALIZE_TEST
    }

    public final String folderName;
    public final String serviceName;
    public final String serviceType;
    public final Resource resource;
    public final Event event;

    public ManagementRequest(String folderName, String serviceName, String serviceType, Resource resource,
            Event event) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.resource = resource;
        this.event = event;
    }
}
