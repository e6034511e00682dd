package com.esri.arcgis.discovery.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMachinesHealthCheckTest {

    @BeforeAll
    static void serveStandIn() throws Exception {
        MetadataStandIn.start();
    }

    @Test
    void siteRoleRunsOnSitesThatAreAndAreNotConfigured(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Path log = home.resolve("logs").resolve("admin.log");
        NodeAgentContext context = new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), null, null));
        ServerMachinesHealthCheck check = new ServerMachinesHealthCheck();
        check.load(Map.of("PeriodicInterval", "3"), context);
        assertEquals(3, check.getPeriodicInterval());
        assertThrows(NumberFormatException.class, () -> new ServerMachinesHealthCheck().load(Map.of("UnhealthyThreshold", "x"), context));

        // The user-data gives the role "site", so run checks the site. Here the etc folder exists,
        // which counts as configured (the connection file's name is hidden, ""), but that "file"
        // cannot be read: the site is not ready and no machine is checked.
        check.run();
        assertTrue(Files.readString(log).contains("DEBUG 0 ServerMachinesHealthCheck::run() failed.\n"));
        assertTrue(Files.readString(log).contains("DEBUG 0 " + AgsadminLogCode.SITE_NOT_READY.message() + "\n"));

        // A home where no etc folder can be made: not configured.
        System.setProperty(PathFinder.HOME_PROPERTY, Files.createFile(home.resolve("file")).toString());
        check.run();
        assertTrue(Files.readString(log).endsWith("DEBUG 0 Site is not configured.\n"));
    }
}
