package com.esri.arcgis.discovery.admin.security;

/**
 * Where a request that brings a token comes from: the client's address and the referer.
 */
public class RequestParams {

    private final String remoteIPAddr;
    private final String referer;

    public RequestParams(String remoteIPAddr, String referer) {
        this.remoteIPAddr = remoteIPAddr;
        this.referer = referer;
    }

    public String getRemoteIPAddr() {
        return remoteIPAddr;
    }

    public String getReferer() {
        return referer;
    }
}
