package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * What one admin operation carries with it: the properties of the request that started it, and the
 * options that the code running the operation sets on it.
 */
public class AdminOperationContext {

    private final Map<String, String> requestProperties;
    private final Map<String, String> options = new HashMap<String, String>();

    public AdminOperationContext(Map<String, String> requestProperties) {
        this.requestProperties = new HashMap<String, String>(requestProperties);
    }

    public Map<String, String> getAllRequestProperties() {
        return requestProperties;
    }

    public synchronized void setOption(String name, String value) {
        options.put(name, value);
    }
}
