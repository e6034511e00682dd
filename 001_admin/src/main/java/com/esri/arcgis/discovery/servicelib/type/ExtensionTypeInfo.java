package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A registered extension type, and the service type whose services it extends.
 */
public class ExtensionTypeInfo extends TypeInfo {

    private final String parentServiceType;

    ExtensionTypeInfo(String parentServiceType, JSONObject definition) {
        super(definition);
        this.parentServiceType = parentServiceType;
    }

    public String getParentServiceType() {
        return parentServiceType;
    }
}
