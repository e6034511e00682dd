package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * The outcome of a management request, with what it gives back (statistics, a notice, or null).
 */
public class ManagementResponse {

    public enum ResponseStatus {
        SUCCEEDED,
        FAILED
    }

    public final ResponseStatus messageResponseStatus;
    public final Object response;

    public ManagementResponse(ResponseStatus messageResponseStatus, Object response) {
        this.messageResponseStatus = messageResponseStatus;
        this.response = response;
    }
}
