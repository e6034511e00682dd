package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The samples of one type in one machine's statistics file (see {@link StatisticsStore}).
 */
public class StatisticsReader {

    private final String machineName;
    private final StatType type;
    private final List<Sample> samples;

    StatisticsReader(String machineName, StatType type, List<Sample> samples) {
        this.machineName = machineName;
        this.type = type;
        this.samples = samples;
    }

    public String getMachineName() {
        return machineName;
    }

    /** From the earliest to the latest sample; an empty span at 0 when there is none. */
    public TimeSpan getTimeSpan() {
        long start = samples.isEmpty() ? 0 : Long.MAX_VALUE;
        long end = 0;
        for (Sample sample : samples) {
            start = Math.min(start, sample.time);
            end = Math.max(end, sample.time);
        }
        return new TimeSpan(start, end);
    }

    /**
     * The usage or instance statistics of each of the given resources that has samples: one entry a
     * time slice, null where the slice (from its start up to its end) holds none.
     */
    public HashMap<String, ServiceStatistics[]> getData(Set<String> resources, TimeSpan[] slices) {
        HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
        for (Sample sample : samples) {
            if (type == StatType.LIFECYCLE_STAT || !resources.contains(sample.resource)) {
                continue;
            }
            for (int i = 0; i < slices.length; i++) {
                if (slices[i].startTime() <= sample.time && sample.time < slices[i].endTime()) {
                    ServiceStatistics[] statistics = data.computeIfAbsent(sample.resource, r -> new ServiceStatistics[slices.length]);
                    if (statistics[i] == null) {
                        statistics[i] = new ServiceStatistics();
                    }
                    long[] v = sample.values;
                    if (type == StatType.USAGE_STAT) {
                        statistics[i].addUsage(v[0], v[1], v[2], v[3], v[4], v[5]);
                    } else {
                        statistics[i].addRunningInstances(v[0]);
                    }
                }
            }
        }
        return data;
    }

    /** The starts and stops of the given resources, read from lifecycle samples; resources without any are left out. */
    public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> resources) {
        HashMap<String, ServiceLifecycleEvents> data = new HashMap<String, ServiceLifecycleEvents>();
        for (Sample sample : samples) {
            if (resources.contains(sample.resource)) {
                data.computeIfAbsent(sample.resource, r -> new ServiceLifecycleEvents())
                        .add(new ServiceLifeTimeEvent((int) sample.values[0], sample.time));
            }
        }
        return data;
    }

    /** One line of a statistics file. */
    static class Sample {

        final long time;
        final String resource;
        final long[] values;

        Sample(long time, String resource, long[] values) {
            this.time = time;
            this.resource = resource;
            this.values = values;
        }
    }
}
