package com.esri.arcgis.discovery.admin;

/**
 * The status of a service: the state the site is configured to keep it in.
 */
public class Status {

    private final State configuredState;

    public Status(State configuredState) {
        this.configuredState = configuredState;
    }

    public State getConfiguredState() {
        return configuredState;
    }
}
