package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a platform service across the site: the state the site keeps for it, and the state
 * its process has on each machine.
 */
public class PlatformServiceStatus {

    private State configuredState;
    private final Map<String, State> rtStates = new LinkedHashMap<String, State>();

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    public void setRtState(String machineName, State state) {
        rtStates.put(machineName, state);
    }

    /** The state on each machine, by machine name, in the order they were set. */
    public Map<String, State> getRtStates() {
        return rtStates;
    }
}
