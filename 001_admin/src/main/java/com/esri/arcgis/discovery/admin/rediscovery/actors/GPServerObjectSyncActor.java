package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/**
 * Runs a geoprocessing service's job executions and synchronous requests, on one server object of the service's sync pool.
 */
public class GPServerObjectSyncActor extends GenericServerObjectActor {

    public GPServerObjectSyncActor(String folderName, String serviceName, String serviceType,
            ObjectPoolStats poolStats, boolean idleTimeoutTimerSet) throws Exception {
        super(folderName, serviceName, serviceType, poolStats,
                ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType), idleTimeoutTimerSet);
    }
}
