package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to a service or to the services catalog. Requests cross RMI and sit inside actor
 * messages, so they and all they hold are serializable.
 */
public abstract class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestURL;
    private String folderName;
    private SecurityCredential securityCredential;
    private final Map<String, String> envProperties = new HashMap<String, String>();

    public Request() {
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public SecurityCredential getSecurityCredential() {
        return securityCredential;
    }

    public void setSecurityCredential(SecurityCredential securityCredential) {
        this.securityCredential = securityCredential;
    }

    public Map<String, String> getAllEnvProperties() {
        return envProperties;
    }

    public void setEnvProperty(String name, String value) {
        envProperties.put(name, value);
    }
}
