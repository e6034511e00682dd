package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The starts and stops of one service, as read from the statistics of one or more machines.
 */
public class ServiceLifecycleEvents {

    private final List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

    void add(ServiceLifeTimeEvent event) {
        events.add(event);
    }

    /** Adds the other's events to these. */
    public void merge(ServiceLifecycleEvents other) {
        events.addAll(other.events);
    }

    /** Puts the events in the order of their time. */
    public void sort() {
        events.sort(Comparator.comparingLong(event -> event.timestamp));
    }

    public List<ServiceLifeTimeEvent> getServiceLifetimeEvents() {
        return events;
    }
}
