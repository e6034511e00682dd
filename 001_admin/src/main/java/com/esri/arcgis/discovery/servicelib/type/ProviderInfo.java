/*
 * Holds a provider's type and property map as the package-private constructor received them.
 * getProperties returns a new HashMap copy on every call, so changes made by callers never reach
 * the stored map.
 */
package com.esri.arcgis.discovery.servicelib.type;

import java.util.HashMap;
import java.util.Map;

/**
 * A registered provider of services: its type and its properties.
 */
public class ProviderInfo {

    private final String providerType;
    private final Map<String, String> properties;

    ProviderInfo(String providerType, Map<String, String> properties) {
        this.providerType = providerType;
        this.properties = properties;
    }

    public String getProviderType() {
        return providerType;
    }

    public Map<String, String> getProperties() {
        return new HashMap<String, String>(properties);
    }
}
