package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statistics files of the machines of a site, in one folder: one file a machine, named after
 * the machine with the extension {@value #EXTENSION}. A file holds one line a sample, in the order
 * they were taken; its fields are separated by tabs:
 * <pre>
 * time  type  resource  value...
 * </pre>
 * The time is in milliseconds since the epoch, the type a {@link StatType} name, the resource names
 * what was sampled (a service). The values are whole numbers, by type:
 * <ul>
 * <li>USAGE_STAT: requests, failed requests, requests timed out in use, requests timed out waiting,
 * total response time (ms), longest response time (ms);</li>
 * <li>INSTANCE_STAT: running instances;</li>
 * <li>LIFECYCLE_STAT: the event, 1 (started) or 2 (stopped).</li>
 * </ul>
 * A line that cannot be read is logged (when the store has a logger) and left out.
 */
public class StatisticsStore {

    public static final String EXTENSION = ".stats";
    static final String SEPARATOR = "\t";

    private final File folder;
    private Logger logger = null;

    public StatisticsStore(String dir) {
        Args.checkForNull(dir);
        this.folder = new File(dir);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /** Appends a sample to the machine's file. */
    public void addSample(String machineName, StatType type, long time, String resource, long... values) throws IOException {
        StringBuilder line = new StringBuilder().append(time).append(SEPARATOR).append(type.name()).append(SEPARATOR).append(resource);
        for (long value : values) {
            line.append(SEPARATOR).append(value);
        }
        FileUtil.writeStringToFile(new File(folder, machineName + EXTENSION).getPath(), line.append('\n').toString(), false);
    }

    /** A reader of the samples of that type for each machine that has a file, in the order of the machines' names. */
    public List<StatisticsReader> getReaders(StatType type) throws IOException {
        String[] names = folder.list((dir, name) -> name.endsWith(EXTENSION));
        List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
        if (names == null) {
            return readers;
        }
        Arrays.sort(names);
        for (String name : names) {
            List<StatisticsReader.Sample> samples = new ArrayList<StatisticsReader.Sample>();
            for (String line : FileUtil.readFileAsString(new File(folder, name).getPath()).split("\n")) {
                String[] fields = line.split(SEPARATOR);
                try {
                    if (fields.length > 2 && StatType.valueOf(fields[1]) == type) {
                        long[] values = new long[fields.length - 3];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = Long.parseLong(fields[i + 3]);
                        }
                        samples.add(new StatisticsReader.Sample(Long.parseLong(fields[0]), fields[2], values));
                    }
                } catch (IllegalArgumentException e) {
                    if (logger != null) {
                        logger.debug(name + ": " + e);
                    }
                }
            }
            readers.add(new StatisticsReader(name.substring(0, name.length() - EXTENSION.length()), type, samples));
        }
        return readers;
    }
}
