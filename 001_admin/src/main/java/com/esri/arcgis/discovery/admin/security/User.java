package com.esri.arcgis.discovery.admin.security;

/**
 * A user of the site.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
