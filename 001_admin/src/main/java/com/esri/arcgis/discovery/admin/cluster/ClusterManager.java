package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The clusters of the site, kept as records in its configuration store.
 */
public class ClusterManager {

    private final ConfigStore configStore;

    public ClusterManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** The cluster of that name, or null when the site has none. */
    public Cluster getCluster(String clusterName) throws AdminException {
        return configStore.getCluster(clusterName);
    }

    public Cluster[] getAllClusters() throws AdminException {
        return configStore.getAllClusters();
    }
}
