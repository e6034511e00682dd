package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The log service of a machine: it keeps the machine's log settings in its etc folder, in the file
 * {@value #SETTINGS_FILE} (the settings' JSON form), where the loggers made afterwards read them.
 */
public class LogService implements LogServiceMXBean {

    static final String SETTINGS_FILE = "log-settings.json";

    private final File settingsFile;

    private LogService(File etcDir) {
        this.settingsFile = new File(etcDir, SETTINGS_FILE);
    }

    /** The log service of the machine whose etc folder is given, or null when there is no such folder. */
    public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
        File dir = new File(etcDir);
        return dir.isDirectory() ? new LogService(dir) : null;
    }

    /** The settings kept in the etc folder, or null when the folder is null or keeps none. */
    public static LogConfig readConfig(String etcDir) {
        File file = etcDir == null ? null : new File(etcDir, SETTINGS_FILE);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return LogConfig.fromJSON(new JSONObject(FileUtil.readFileAsString(file.getPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void configure(LogConfig config) {
        try {
            FileUtil.writeStringToFile(settingsFile.getPath(), config.toJSON().toString(), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
