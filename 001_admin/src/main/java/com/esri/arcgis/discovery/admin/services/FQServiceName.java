package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A service's fully qualified name: its folder, name and type. Its JSON form is
 * {"folderName", "serviceName", "type"}.
 */
public class FQServiceName {

    static final String FOLDER_NAME = "folderName";
    static final String SERVICE_NAME = "serviceName";
    static final String TYPE = "type";

    private final String folderName;
    private final String serviceName;
    private final String serviceType;

    public FQServiceName(String folderName, String serviceName, String serviceType) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    /** [folder/]name.type */
    public String getFQSN() {
        return ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    }

    @Override
    public String toString() {
        return getFQSN();
    }

    public static JSONObject toJSON(FQServiceName fqsn) {
        return new JSONObject().put(FOLDER_NAME, fqsn.folderName).put(SERVICE_NAME, fqsn.serviceName)
                .put(TYPE, fqsn.serviceType);
    }

    public static FQServiceName fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        return new FQServiceName(object.getString(FOLDER_NAME), object.getString(SERVICE_NAME), object.getString(TYPE));
    }
}
