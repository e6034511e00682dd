package com.esri.arcgis.discovery.logging;

/**
 * Levels of a log message, from the most to the least severe.
 */
public enum Level {
    OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG
}
