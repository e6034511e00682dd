package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.cache.InMemoryCache;

/**
 * The REST handlers' cache of service configurations, held in memory by the service's fully
 * qualified name. A cleared service's configuration is read again when next asked for.
 */
public class RestConfigManager {

    private static final InMemoryCache restCache = new InMemoryCache();

    public static void clearRestCache(String folder, String name, String type) {
        restCache.clear(ServiceNameBuilder.buildFQServiceName(folder, name, type));
    }
}
