package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in that the node agent loads, starts and stops. A periodic one also extends
 * {@link NodeAgentPeriodicTask} and is run every {@link #getPeriodicInterval()} minutes.
 */
public interface NodeAgentPlugin {

    String getName();

    void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException;

    void install() throws NodeAgentException;

    void start() throws NodeAgentException;

    void stop() throws NodeAgentException;

    void uninstall() throws NodeAgentException;

    boolean isPeriodicTask();

    long getPeriodicInterval();
}
