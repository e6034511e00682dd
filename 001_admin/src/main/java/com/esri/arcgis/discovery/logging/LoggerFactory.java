package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the loggers of the program: one a log folder.
 */
public class LoggerFactory {

    static final String ADMIN_LOG_FILE = "admin.log";

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    public static Logger getAdminLogger(String logHomeDir, String etcDir, String statsDir) {
        return loggers.computeIfAbsent(logHomeDir, dir -> new Logger(new File(dir, ADMIN_LOG_FILE)));
    }
}
