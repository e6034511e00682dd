/*
 * Writes the node agent's progress to standard output and its failures to standard error.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

/**
 * Console output of the node agent's start.
 */
public class StartupLogger {

    public static void sysout(String message) {
        System.out.println(message);
    }

    public static void error(String message, Throwable exception) {
        System.err.println(message);
        // A stack trace is printed only when an exception is given.
        if (exception != null) {
            exception.printStackTrace();
        }
    }
}
