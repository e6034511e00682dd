package com.esri.arcgis.discovery.admin.metric;

/**
 * What a metric reports on: the statistics of these types for these resources (services).
 */
public class MetricQuery {

    public String[] resources;
    public String[] metrictypes;

    public MetricQuery(String[] resources, String[] metrictypes) {
        this.resources = resources;
        this.metrictypes = metrictypes;
    }
}
