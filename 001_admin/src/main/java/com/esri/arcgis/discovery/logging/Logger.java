package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * Writes log messages, one a line, to a file in the log folder.
 */
public class Logger {

    private final File file;
    private final LogConfig config;

    Logger(File file, LogConfig config) {
        this.file = file;
        this.config = config;
    }

    /** The log settings this logger was made with; changes to them are seen by all who hold it. */
    public LogConfig getConfig() {
        return config;
    }

    public void log(Level level, LogCode logCode) {
        write(level, logCode.value(), logCode.message());
    }

    /** Parameters given here replace those already set on the code; none keeps them. */
    public void log(Level level, LogCode logCode, String... params) {
        if (params != null && params.length > 0) {
            logCode.params((Object[]) params);
        }
        write(level, logCode.value(), logCode.message());
    }

    public void log(Level level, LogCode logCode, Throwable exception) {
        write(level, logCode.value(), logCode.message() + " " + exception);
    }

    /** The least severe level this logger writes: it writes messages of every level. */
    public Level getLevel() {
        return Level.DEBUG;
    }

    public void debug(String message) {
        write(Level.DEBUG, 0, message);
    }

    public void debug(Throwable exception) {
        write(Level.DEBUG, 0, String.valueOf(exception));
    }

    private synchronized void write(Level level, int code, String message) {
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(LocalDateTime.now() + " " + level + " " + code + " " + message);
        } catch (IOException e) {
            System.err.println(level + " " + code + " " + message);
        }
    }
}
