package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the loggers of the program: one a log folder.
 */
public class LoggerFactory {

    static final String ADMIN_LOG_FILE = "admin.log";
    static final String SERVER_LOG_FILE = "server.log";

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    private static final Map<String, Logger> serverLoggers = new ConcurrentHashMap<String, Logger>();

    /**
     * The admin logger of the log folder. It is made with the log settings kept in the etc folder,
     * or else with the default statistics settings for the statistics folder (the default one when
     * none is given).
     */
    public static Logger getAdminLogger(String logHomeDir, String etcDir, String statsDir) {
        return loggers.computeIfAbsent(logHomeDir, dir -> {
            LogConfig config = LogService.readConfig(etcDir);
            if (config == null) {
                config = new LogConfig(StatConfig.defaultStatConfig(statsDir == null ? PathFinder.getDefaultStatsDir() : statsDir));
            }
            return new Logger(new File(dir, ADMIN_LOG_FILE), config);
        });
    }

    /** The server logger of the log folder: made as the admin logger, writing to the server log file. */
    public static Logger getServerLogger(String logHomeDir, String etcDir, String statsDir) {
        return serverLoggers.computeIfAbsent(logHomeDir, dir -> {
            LogConfig config = LogService.readConfig(etcDir);
            if (config == null) {
                config = new LogConfig(StatConfig.defaultStatConfig(statsDir == null ? PathFinder.getDefaultStatsDir() : statsDir));
            }
            return new Logger(new File(dir, SERVER_LOG_FILE), config);
        });
    }
}
