/*
 * Checks that admin and node agent log codes and message enums fill their bundle texts with the
 * given parameters, and that CustomLogger writes a coded line to the admin log under the home
 * folder named by a system property.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMessages;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogCodesTest {

    @Test
    void messagesComeFromTheBundlesWithTheirParameters() {
        // The one parameter fills the message's placeholder, so the sentence ends with 6080.
        assertEquals("Port assigned in use: 6080.", AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(6080).message());
        assertEquals("Machine m1 was renamed to m2.", NodeAgentLogCode.MACHINE_NAME_CHANGED.params("m1", "m2").message());
        assertEquals("Verified machine m1 in the configuration store.",
                NodeAgentMessages.VMRO_VERIFIED_MACHINE_INFO.getMessage("m1"));
    }

    @Test
    void customLoggerWritesToTheAdminLog(@TempDir Path home) throws Exception {
        // The home property stays set for the rest of the JVM, so later tests must set their own.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        new CustomLogger().log(Level.SEVERE, AgsadminLogCode.TOKEN_EXPIRED, "for bob");
        String log = Files.readString(home.resolve("logs").resolve("admin.log"));
        // The line must hold the level, the code's value and the message text; the extra argument
        // is not checked.
        assertTrue(log.contains("SEVERE " + AgsadminLogCode.TOKEN_EXPIRED.value() + " Token expired."), log);
    }
}
