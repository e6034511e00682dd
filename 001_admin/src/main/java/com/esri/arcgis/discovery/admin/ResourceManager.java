package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of the site's resources, kept in its configuration store. The site manager
 * initializes the managers it holds with the store when it connects to the site.
 */
public interface ResourceManager {

    void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

    /** Takes up the store again after it has changed under the manager. */
    void refresh(ConfigStore configStore) throws AdminException;

    /** Lets go of what the manager holds. */
    void cleanup() throws AdminException;

    ConfigStore getConfigStore();
}
