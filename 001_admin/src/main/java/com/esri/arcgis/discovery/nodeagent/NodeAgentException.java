package com.esri.arcgis.discovery.nodeagent;

/**
 * A failure of a node-agent plug-in or observer.
 */
public class NodeAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public NodeAgentException(Throwable cause) {
        super(cause);
    }
}
