package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;

/**
 * One running instance of a service: it is set up with the service's configuration, started, given
 * requests, then stopped and let go.
 */
public interface GISService {

    void init(String folder, String name, String type, Service config) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void uninit() throws Exception;

    Response handleRequest(Request request) throws Exception;
}
