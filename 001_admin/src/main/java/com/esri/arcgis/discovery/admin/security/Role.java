package com.esri.arcgis.discovery.admin.security;

/**
 * A role that the site's users are given.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
