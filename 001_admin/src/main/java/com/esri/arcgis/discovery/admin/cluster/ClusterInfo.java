/*
 * An immutable holder of a cluster's name, which Cluster builds from the name it is given.
 */
package com.esri.arcgis.discovery.admin.cluster;

/**
 * What names a cluster.
 */
public class ClusterInfo {

    private final String clusterName;

    public ClusterInfo(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterName() {
        return clusterName;
    }
}
