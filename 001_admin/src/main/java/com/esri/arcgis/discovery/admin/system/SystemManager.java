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

    /** Every server directory of the site. */
    public ServerDirectory[] getAllDirectories() throws AdminException {
        return configStore.getAllServerDirectories();
    }

    /** The site's server directories of that type. */
    public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
        return configStore.getAllServerDirs(type);
    }
}
