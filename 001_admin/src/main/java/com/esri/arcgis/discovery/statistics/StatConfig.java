package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Where a machine keeps its statistics and how often it samples them (in minutes).
 */
public class StatConfig {

    /** The sampling interval, in minutes, of a machine that has not been given another. */
    public static final int DEFAULT_SAMPLING_INTERVAL = 1;

    static final String STATISTICS_DIR = "statisticsDir";
    static final String SAMPLING_INTERVAL = "samplingInterval";

    private final String statisticsDir;
    private final int samplingInterval;

    public StatConfig(String statisticsDir, int samplingInterval) {
        this.statisticsDir = statisticsDir;
        this.samplingInterval = samplingInterval;
    }

    /** The settings of a machine that keeps its statistics in the given folder and has not been given others. */
    public static StatConfig defaultStatConfig(String statsDir) {
        return new StatConfig(statsDir, DEFAULT_SAMPLING_INTERVAL);
    }

    public String getStatisticsDir() {
        return statisticsDir;
    }

    public int getSamplingInterval() {
        return samplingInterval;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(STATISTICS_DIR, statisticsDir).put(SAMPLING_INTERVAL, samplingInterval);
    }

    public static StatConfig fromJSON(JSONObject json) {
        return new StatConfig(json.optString(STATISTICS_DIR, null), json.getInt(SAMPLING_INTERVAL));
    }
}
