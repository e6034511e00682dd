package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.plugins.ConfigSynchronizer;
import com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.startup.AgsStartupLogCode;
import com.esri.arcgis.discovery.startup.MetadataStandIn;
import com.esri.arcgis.discovery.startup.ServerMachinesHealthCheck;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeAgentTest {

    @Test
    void startsTheShippedPlugInsAndStops(@TempDir Path home) throws Exception {
        // start() points the metadata base URL property at the local server; later calls return at
        // once, so all tests in the run share one server.
        MetadataStandIn.start();
        // Set before the agent is created, so the admin log lands under the temporary folder where
        // it is read below.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        NodeAgent agent = new NodeAgent();
        agent.load(NodeAgent.readConfig());
        agent.start();
        agent.stop();
        String log = Files.readString(home.resolve("logs").resolve("admin.log"));
        String[] expected = {
            "Loaded ServerMachinesHealthCheck (" + ServerMachinesHealthCheck.class.getName() + ").",
            "INFO " + AgsStartupLogCode.EC2_HEALTHCHECK_INIT_SUCCEEDED.value() + " " + AgsStartupLogCode.EC2_HEALTHCHECK_INIT_SUCCEEDED.message(),
            "Loaded ConfigSynchronizer (" + ConfigSynchronizer.class.getName() + ").",
            "Loaded AutomaticMachineRenameObserver (" + AutomaticMachineRenameObserver.class.getName() + ").",
            "Loaded VerifyMachineRegistrationObserver (" + VerifyMachineRegistrationObserver.class.getName() + ").",
            "Node agent loaded 2 plug-ins and 2 observers.",
            // The hidden file names make the etc folder both the machine config and the connection
            // file: off AWS both observers refuse, and the start goes on.
            AutomaticMachineRenameObserver.class.getName() + ".beforeStart failed. " + NodeAgentException.class.getName()
                    + ": " + AdminException.class.getName() + ": " + AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.message(),
            VerifyMachineRegistrationObserver.class.getName() + ".beforeStart failed. " + NodeAgentException.class.getName()
                    + ": " + InvalidSiteException.class.getName() + ": ",
            "Started " + ServerMachinesHealthCheck.class.getName() + ".",
            "Started " + ConfigSynchronizer.class.getName() + ".",
            "Node agent started.",
            "Node agent stopped."};
        for (String line : expected) {
            // On failure the message shows the missing line and the whole log.
            assertTrue(log.contains(line), line + " in " + log);
        }
    }
}
