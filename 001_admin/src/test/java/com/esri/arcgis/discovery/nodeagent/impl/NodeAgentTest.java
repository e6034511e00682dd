package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeAgentTest {

    @Test
    void startsWhatItsConfigurationListsAndStops(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        NodeAgent agent = new NodeAgent();
        agent.load(NodeAgent.readConfig());
        agent.start();
        agent.stop();
        String log = Files.readString(home.resolve("logs").resolve("admin.log"));
        assertTrue(log.contains("Node agent started."), log);
        assertTrue(log.contains("Node agent stopped."), log);
    }
}
