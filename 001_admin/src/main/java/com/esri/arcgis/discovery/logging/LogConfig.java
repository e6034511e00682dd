package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * The log settings of a machine or a site: for now, its statistics settings.
 */
public class LogConfig {

    static final String STAT_CONFIG = "statConfig";

    private StatConfig statConfig;

    public LogConfig(StatConfig statConfig) {
        this.statConfig = statConfig;
    }

    /** The statistics settings, or null when none are set. */
    public StatConfig getStatConfig() {
        return statConfig;
    }

    public void setStatConfig(StatConfig statConfig) {
        this.statConfig = statConfig;
    }

    public JSONObject toJSON() {
        return new JSONObject().put(STAT_CONFIG, statConfig == null ? null : statConfig.toJSON());
    }

    public static LogConfig fromJSON(JSONObject json) {
        JSONObject statConfig = json.optJSONObject(STAT_CONFIG);
        return new LogConfig(statConfig == null ? null : StatConfig.fromJSON(statConfig));
    }
}
