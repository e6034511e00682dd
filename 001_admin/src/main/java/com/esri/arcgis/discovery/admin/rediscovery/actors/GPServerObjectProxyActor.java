package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;

/**
 * Serves a geoprocessing service's requests other than its job executions, from one server object of the service's proxy pool.
 */
public class GPServerObjectProxyActor extends GenericServerObjectActor {

    public GPServerObjectProxyActor(String folderName, String serviceName, String serviceType,
            ObjectPoolStats poolStats, boolean idleTimeoutTimerSet) throws Exception {
        super(folderName, serviceName, serviceType, poolStats,
                ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType), idleTimeoutTimerSet);
    }
}
