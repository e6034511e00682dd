package com.esri.arcgis.discovery.servicelib.type;

/**
 * A property of a service or extension type, and the value a new service or extension starts with.
 */
public class PropertyInfo {

    public String name;
    public String defaultValue;

    public PropertyInfo(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
