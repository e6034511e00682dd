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

    /** How the site is deployed, or null when the store has no record of it. */
    public DeploymentConfig getDeploymentConfig() throws AdminException {
        return configStore.getDeploymentConfig();
    }

    public void setDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException {
        configStore.putDeploymentConfig(deploymentConfig);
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
