package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the site is deployed: the app server that runs its services, and whether the site runs its
 * clusters in the optimized form.
 */
public class DeploymentConfig {

    static final String APP_SERVER = "appServer";
    static final String OPTIMIZED_CLUSTER = "optimizedCluster";

    private String appServer;
    private final boolean optimizedCluster;

    public DeploymentConfig(String appServer, boolean optimizedCluster) {
        this.appServer = appServer;
        this.optimizedCluster = optimizedCluster;
    }

    public String getAppServer() {
        return appServer;
    }

    public void setAppServer(String appServer) {
        this.appServer = appServer;
    }

    public boolean optimizedClusterEnabled() {
        return optimizedCluster;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(APP_SERVER, appServer).put(OPTIMIZED_CLUSTER, optimizedCluster);
    }

    public static DeploymentConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        return new DeploymentConfig(object.optString(APP_SERVER), object.optBoolean(OPTIMIZED_CLUSTER));
    }
}
