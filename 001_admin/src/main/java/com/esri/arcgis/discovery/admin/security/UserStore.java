package com.esri.arcgis.discovery.admin.security;

/**
 * Where the site's users are kept.
 */
public interface UserStore {
}
