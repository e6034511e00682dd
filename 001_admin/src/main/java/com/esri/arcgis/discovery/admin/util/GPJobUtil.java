package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.net.URI;

/**
 * Helpers for the jobs of asynchronous geoprocessing services.
 */
public class GPJobUtil {

    public static final String STORE_URL = "storeURL";
    public static final String SERVICE = "service";

    /**
     * The job-store settings of a service whose job directory is a store URL: the URL and the
     * service's name; null when the URL cannot be read.
     */
    public static JSONObject processCloudStoreJobDir(String jobDir, Service service, Logger logger) {
        try {
            URI uri = new URI(jobDir.trim());
            JSONObject config = new JSONObject();
            config.put(STORE_URL, uri.toString());
            config.put(SERVICE, service.getName());
            return config;
        } catch (Exception e) {
            logger.debug(e);
            return null;
        }
    }
}
