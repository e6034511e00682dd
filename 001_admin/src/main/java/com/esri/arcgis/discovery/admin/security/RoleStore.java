package com.esri.arcgis.discovery.admin.security;

/**
 * Where the site's roles, and the users' roles, are kept.
 */
public interface RoleStore {
}
