package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The elements of a data space's XML form.
 */
public enum XmlNode {
    ITEMS("items"),
    ITEM("item");

    private final String name;

    XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
