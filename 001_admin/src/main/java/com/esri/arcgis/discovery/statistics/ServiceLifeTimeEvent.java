package com.esri.arcgis.discovery.statistics;

/**
 * A service started or stopped at a moment (milliseconds since the epoch).
 */
public class ServiceLifeTimeEvent {

    public static final int STARTED = 1;
    public static final int STOPPED = 2;

    public int event;
    public long timestamp;

    public ServiceLifeTimeEvent(int event, long timestamp) {
        this.event = event;
        this.timestamp = timestamp;
    }
}
