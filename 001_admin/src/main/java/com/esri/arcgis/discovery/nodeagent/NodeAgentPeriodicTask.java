package com.esri.arcgis.discovery.nodeagent;

/**
 * The work of a periodic plug-in, run by the node agent every plug-in interval.
 */
public abstract class NodeAgentPeriodicTask implements Runnable {
}
