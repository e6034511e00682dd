package com.esri.arcgis.discovery.admin.security;

/**
 * Where a request that brings a token comes from: the client's address, the forwarded-for header
 * and the referer.
 */
public class RequestParams {

    private final String remoteIPAddr;
    private final String xForwardedFor;
    private final String referer;

    public RequestParams(String remoteIPAddr, String xForwardedFor, String referer) {
        this.remoteIPAddr = remoteIPAddr;
        this.xForwardedFor = xForwardedFor;
        this.referer = referer;
    }

    public String getRemoteIPAddr() {
        return remoteIPAddr;
    }

    public String getxForwardedFor() {
        return xForwardedFor;
    }

    public String getReferer() {
        return referer;
    }
}
