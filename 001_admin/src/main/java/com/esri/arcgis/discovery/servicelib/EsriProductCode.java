package com.esri.arcgis.discovery.servicelib;

/**
 * The product a server context, or an engine, runs for.
 */
public enum EsriProductCode {

    SERVER(1);

    private final int code;

    EsriProductCode(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
