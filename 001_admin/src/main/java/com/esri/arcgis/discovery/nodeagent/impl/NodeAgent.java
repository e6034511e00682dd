/*
 * Reads the entry list from a properties resource on the class path and creates each listed class
 * by reflection, as an observer or a plug-in. It then drives them through load and install, start,
 * and stop. Observers bracket each phase: all beforeStart calls, then each plug-in's start, then
 * all afterStart calls, and likewise on stop. Every call is guarded on its own, so a failure is
 * reported and the remaining entries still run.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The node agent: loads the plug-ins and observers that its configuration file lists, runs their
 * lifecycle, runs the periodic plug-ins every interval, and stops them all when the JVM shuts
 * down.
 * <p>
 * The configuration file {@value #CONFIG_FILE} (beside this class) lists the entries in the key
 * {@value #ENTRIES_KEY}; each entry <i>e</i> names its class in <i>e</i>.class, and every other key
 * <i>e</i>.<i>p</i> is the property <i>p</i> handed to its <code>load</code>.
 */
public class NodeAgent {

    static final String CONFIG_FILE = "plugins.properties";
    static final String ENTRIES_KEY = "entries";
    static final String CLASS_KEY = "class";

    /**
     * Built with the agent, from the default log, etc and statistics folders; every entry gets
     * this same logger through the context.
     */
    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
    private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
    /**
     * One thread runs every periodic task, so a long run delays the others.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        NodeAgent agent = new NodeAgent();
        agent.load(readConfig());
        agent.start();
        // The hook is added only after start, so stop sees the lists that load filled.
        Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
        // Nothing counts this latch down, so the main thread waits until the JVM shuts down.
        new CountDownLatch(1).await();
    }

    static Properties readConfig() throws IOException {
        Properties config = new Properties();
        try (InputStream in = NodeAgent.class.getResourceAsStream(CONFIG_FILE)) {
            config.load(in);
        }
        return config;
    }

    /** Creates, loads and installs each entry of the configuration. */
    void load(Properties config) {
        NodeAgentContext context = new NodeAgentContext(logger);
        // With no entries key the split yields one empty string, which is skipped; "a, b" gives
        // entries a and b after trimming.
        for (String entry : config.getProperty(ENTRIES_KEY, "").split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String className = config.getProperty(entry + "." + CLASS_KEY);
            Map<String, String> props = new HashMap<String, String>();
            for (String key : config.stringPropertyNames()) {
                // For entry sync, the key sync.interval=5 becomes interval=5 in props while
                // sync.class is left out; the trailing dot keeps keys such as syncx.interval out.
                if (key.startsWith(entry + ".") && !key.equals(entry + "." + CLASS_KEY)) {
                    props.put(key.substring(entry.length() + 1), config.getProperty(key));
                }
            }
            try {
                // A missing class key, or a class with no no-argument constructor that can be
                // called, fails here; the entry is reported and skipped.
                Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
                // The observer test comes first, so a class that is both is kept only as an
                // observer; any other class must be a plug-in, or the cast fails and the entry is
                // reported.
                if (instance instanceof NodeAgentObserver) {
                    NodeAgentObserver observer = (NodeAgentObserver) instance;
                    observer.load(props, context);
                    observer.install();
                    // Added only after load and install succeed, so a failed entry is never
                    // started or stopped.
                    observers.add(observer);
                } else {
                    NodeAgentPlugin plugin = (NodeAgentPlugin) instance;
                    plugin.load(props, context);
                    plugin.install();
                    plugins.add(plugin);
                }
                report("Loaded " + entry + " (" + className + ").");
            } catch (Exception | LinkageError e) {
                fail("Failed to load " + entry + " (" + className + ").", e);
            }
        }
        report("Node agent loaded " + plugins.size() + " plug-ins and " + observers.size() + " observers.");
    }

    void start() {
        for (NodeAgentObserver observer : observers) {
            try {
                // The value beforeStart returns is only reported; the plug-ins start whatever it
                // is.
                report(observer.getClass().getName() + ".beforeStart returned " + observer.beforeStart() + ".");
            } catch (Exception | LinkageError e) {
                fail(observer.getClass().getName() + ".beforeStart failed.", e);
            }
        }
        for (NodeAgentPlugin plugin : plugins) {
            try {
                plugin.start();
                if (plugin.isPeriodicTask()) {
                    NodeAgentPeriodicTask task = (NodeAgentPeriodicTask) plugin;
                    // The first run comes one interval after start, in minutes; an interval of
                    // zero or less makes scheduling throw, reported as a start failure.
                    scheduler.scheduleAtFixedRate(() -> runTask(task), plugin.getPeriodicInterval(),
                            plugin.getPeriodicInterval(), TimeUnit.MINUTES);
                }
                report("Started " + plugin.getClass().getName() + ".");
            } catch (Exception | LinkageError e) {
                fail(plugin.getClass().getName() + ".start failed.", e);
            }
        }
        for (NodeAgentObserver observer : observers) {
            try {
                observer.afterStart();
            } catch (Exception | LinkageError e) {
                fail(observer.getClass().getName() + ".afterStart failed.", e);
            }
        }
        report("Node agent started.");
    }

    /** Runs a periodic task once; a failure is logged and the next run still comes. */
    private void runTask(NodeAgentPeriodicTask task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError e) {
            fail(task.getClass().getName() + ".run failed.", e);
        }
    }

    void stop() {
        for (NodeAgentObserver observer : observers) {
            try {
                observer.beforeStop();
            } catch (Exception | LinkageError e) {
                fail(observer.getClass().getName() + ".beforeStop failed.", e);
            }
        }
        // Stopping the scheduler before the plug-ins keeps a periodic run from starting on a
        // stopped plug-in; a run under way is interrupted.
        scheduler.shutdownNow();
        for (NodeAgentPlugin plugin : plugins) {
            try {
                plugin.stop();
            } catch (Exception | LinkageError e) {
                fail(plugin.getClass().getName() + ".stop failed.", e);
            }
        }
        for (NodeAgentObserver observer : observers) {
            try {
                observer.afterStop();
            } catch (Exception | LinkageError e) {
                fail(observer.getClass().getName() + ".afterStop failed.", e);
            }
        }
        report("Node agent stopped.");
    }

    private void report(String message) {
        StartupLogger.sysout(message);
        logger.debug(message);
    }

    /**
     * The console gets the stack trace; the log gets only the message and the exception's text.
     */
    private void fail(String message, Throwable exception) {
        StartupLogger.error(message, exception);
        logger.debug(message + " " + exception);
    }
}
