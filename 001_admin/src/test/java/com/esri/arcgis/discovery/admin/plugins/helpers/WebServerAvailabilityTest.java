/*
 * Checks the rule that decides whether to start a web server from two inputs: which of the HTTP
 * and HTTPS endpoints are down, and which of them the security configuration enables. Three
 * availability states are crossed with four configurations and null. A final check covers the
 * state with HTTP up and HTTPS down.
 */
package com.esri.arcgis.discovery.admin.plugins.helpers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerAvailabilityTest {

    @Test
    void webServerStartsWhenTheEndpointsItServesAreDown(@TempDir Path home) {
        // Points the home property at the per-test temporary folder before any of the objects
        // below are built.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        WebServerAvailability httpDown = new WebServerAvailability(true, false);
        WebServerAvailability httpsDown = new WebServerAvailability(false, true);
        WebServerAvailability bothDown = new WebServerAvailability(true, true);
        // As the asserts below bear out, the first flag of each configuration is HTTPS and the
        // second is HTTP. So ssl has only the first flag set and http only the second.
        SecurityConfig ssl = new SecurityConfig(null, true, false);
        SecurityConfig http = new SecurityConfig(null, false, true);
        SecurityConfig both = new SecurityConfig(null, true, true);

        // No configuration, plain HTTP or neither: HTTP decides.
        for (SecurityConfig config : new SecurityConfig[] {null, http, new SecurityConfig(null, false, false)}) {
            assertTrue(httpDown.shouldStartWebServer(config));
            assertFalse(httpsDown.shouldStartWebServer(config));
        }
        assertTrue(httpsDown.shouldStartWebServer(ssl));
        assertFalse(httpDown.shouldStartWebServer(ssl));
        // With both enabled it starts only when both are down.
        assertFalse(httpDown.shouldStartWebServer(both));
        assertFalse(httpsDown.shouldStartWebServer(both));
        assertTrue(bothDown.shouldStartWebServer(both));

        // Only the state with HTTPS down and HTTP up reports true; with both down it reports
        // false.
        assertTrue(httpsDown.httpUpHttpsDown());
        assertFalse(httpDown.httpUpHttpsDown());
        assertFalse(bothDown.httpUpHttpsDown());
    }
}
