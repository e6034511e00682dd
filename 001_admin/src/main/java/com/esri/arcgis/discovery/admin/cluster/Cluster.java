package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A cluster of the site: a name and the machines that run its services. Its record is a JSON
 * object: {"clusterName": name, "machineNames": [names]}.
 */
public class Cluster {

    static final String CLUSTER_NAME = "clusterName";
    static final String MACHINE_NAMES = "machineNames";

    private final ClusterInfo clusterInfo;
    private final String[] machines;

    public Cluster(String clusterName, String[] machines) {
        this.clusterInfo = new ClusterInfo(clusterName);
        this.machines = machines.clone();
    }

    public ClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    /** The names of the cluster's machines. */
    public String[] getMachines() {
        return machines.clone();
    }

    public static Cluster fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        JSONArray names = object.optJSONArray(MACHINE_NAMES);
        String[] machines = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < machines.length; i++) {
            machines[i] = names.getString(i);
        }
        return new Cluster(object.getString(CLUSTER_NAME), machines);
    }
}
