package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSynchronizerTest {

    @Test
    void loopWakesFindsTheSiteNotReadyAndStops(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Path log = home.resolve("logs").resolve("admin.log");
        ConfigSynchronizer synchronizer = new ConfigSynchronizer();
        // Its name and interval key are hidden (""); no property sets the interval: 5 minutes.
        synchronizer.load(Map.of(), new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), null, null)));
        assertEquals("", synchronizer.getName());
        synchronizer.start();
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals(ConfigSynchronizer.class.getName() + "$SyncThread"))
                .findFirst().get();
        assertTrue(thread.isDaemon());

        // Woken early, it asks the site, which is never ready (the connection file's name is
        // hidden), logs its (hidden, empty) message and sleeps again.
        thread.interrupt();
        for (int i = 0; i < 200 && (emptyDebugLines(log) < 2 || thread.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(25);
        }
        assertEquals(2, emptyDebugLines(log));
        assertTrue(thread.isAlive());

        // stop() only sets a flag: the loop ends once the thread wakes.
        synchronizer.stop();
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(5, emptyDebugLines(log));
    }

    private static long emptyDebugLines(Path log) throws Exception {
        return Files.readAllLines(log).stream().filter(line -> line.endsWith(" DEBUG 0 ")).count();
    }
}
