package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics a machine keeps: service usage (requests and their outcome), running
 * service instances, and service lifecycle events (starts and stops).
 */
public enum StatType {
    USAGE_STAT,
    INSTANCE_STAT,
    LIFECYCLE_STAT
}
