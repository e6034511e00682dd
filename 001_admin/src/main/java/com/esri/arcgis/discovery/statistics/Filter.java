package com.esri.arcgis.discovery.statistics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Which machines' statistics a report reads: the machines named, or all of them when none is.
 */
public class Filter {

    private final Collection<String> machineNames;

    public Filter(String... machineNames) {
        this.machineNames = Arrays.asList(machineNames);
    }

    public Collection<String> getMachineNames() {
        return machineNames;
    }
}
