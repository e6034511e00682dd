package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The site's system settings, kept in its configuration store.
 */
public class SystemManager {

    private final ConfigStore configStore;

    public SystemManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public SystemProperties getProperties() throws AdminException {
        return configStore.getSystemProperties();
    }
}
