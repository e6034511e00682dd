package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * What the log service of a machine lets the admin do.
 */
public interface LogServiceMXBean {

    /** Applies the log settings to the machine. */
    void configure(LogConfig config);
}
