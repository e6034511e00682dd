package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * What the node agent hands its plug-ins: their logger, and whether the machine is a cloud
 * instance (the system property {@value #AWS_PROPERTY}).
 */
public class NodeAgentContext {

    public static final String AWS_PROPERTY = "discovery.runningOnAWS";

    private final Logger logger;

    public NodeAgentContext(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() throws NodeAgentException {
        return logger;
    }

    public static boolean isRunningOnAWS() {
        return Boolean.getBoolean(AWS_PROPERTY);
    }
}
