// Stand-in for the maker's data-store library: what the library asks of the server about its services.
package com.esri.sds.core.util;

import org.json.JSONObject;

public interface ServiceManager {

    JSONObject getServices(String tid) throws Exception;

    JSONObject getService(String tid, String name) throws Exception;

    void storeService(String tid, JSONObject serviceJson) throws Exception;

    void editService(String tid, String serviceName, JSONObject serviceJson) throws Exception;

    void updateService(String tid, JSONObject serviceJson) throws Exception;

    void deleteService(String tid, String serviceName) throws Exception;

    void deleteServices(String tid) throws Exception;

    void clearCache(String tid) throws Exception;

    void clearServiceCache(String tid, String serviceName) throws Exception;

    boolean startService(String tid, String serviceName) throws Exception;

    boolean stopService(String tid, String serviceName) throws Exception;

    boolean isServiceStarted(String tid, String serviceName) throws Exception;

    boolean hasAdminAccessToService(String tid, String serviceName, String folderName, String token,
            String referrer) throws Exception;

    boolean addItemRelationship(String fromServiceName, String toServiceName, String relationshipType,
            String token, String referer) throws Exception;

    boolean servicesRepositoryAvailable() throws Exception;

    boolean isCorrectServicesRepository(String tid, String s2, String s3, String s4) throws Exception;

    void createEmptyServicesRepository() throws Exception;

    void storeSDSVersion(String tid, String s2, String s3, String s4) throws Exception;

    void close() throws Exception;
}
