package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * An observer that the node agent calls before and after it starts and stops its plug-ins.
 */
public interface NodeAgentObserver {

    String getName();

    void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException;

    void install() throws NodeAgentException;

    boolean beforeStart() throws NodeAgentException;

    void afterStart() throws NodeAgentException;

    void beforeStop() throws NodeAgentException;

    void afterStop() throws NodeAgentException;

    void beforeUninstall() throws NodeAgentException;

    void afterUninstall() throws NodeAgentException;

    void upgrade() throws NodeAgentException;
}
