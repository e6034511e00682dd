package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The security of the site, kept in its configuration store.
 */
public class SiteSecurityManager {

    private final ConfigStore configStore;

    public SiteSecurityManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public SecurityConfig getSecurityConfig() throws AdminException {
        return configStore.getSecurityConfig();
    }

    /** Whether the site federates with a portal: its security configuration holds the portal's properties. */
    public boolean isFederatedServer() throws AdminException {
        return !getSecurityConfig().getPortalProperties().isEmpty();
    }
}
