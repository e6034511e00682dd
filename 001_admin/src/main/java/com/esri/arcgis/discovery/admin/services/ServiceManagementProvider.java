package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;

/**
 * What a service type that manages its services in its own way does when the site creates, edits,
 * starts or deletes one of them.
 */
public interface ServiceManagementProvider {

    void initialize(ConfigStore configStore, DataspaceManager dataspaceManager);

    void createService(String folder, Service service, Map<String, Object> options) throws Exception;

    void editService(String folder, Service service) throws Exception;

    void startService(String folder, Service service) throws Exception;

    void deleteService(String folder, Service service) throws Exception;
}
