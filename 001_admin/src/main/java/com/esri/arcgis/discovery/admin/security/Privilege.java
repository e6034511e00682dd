package com.esri.arcgis.discovery.admin.security;

/**
 * What a user may do with a resource of the site.
 */
public enum Privilege {
    ACCESS
}
