package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A resource manager whose resources are records in the store it is initialized with.
 */
public abstract class StoreResourceManager implements ResourceManager {

    protected ConfigStore configStore = null;

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        this.configStore = configStore;
    }

    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
        this.configStore = configStore;
    }

    @Override
    public void cleanup() throws AdminException {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }
}
