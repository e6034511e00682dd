package com.esri.arcgis.discovery.admin.system.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoapConfigManagerTest {

    @Test
    void clearingStopsAtTheSiteAndIsLogged(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The machines and the token come from the site, which is never ready (the connection
        // file's name is hidden, ""): no machine is asked, and the failure is logged.
        SoapConfigManager.clearSoapCache();
        SoapConfigManager.clearSoapCacheLocal();
        String log = Files.readString(home.resolve("logs").resolve("admin.log"));
        String warning = "WARNING " + AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER.value() + " ";
        assertTrue(log.contains(AdminException.class.getName() + ": " + AgsadminLogCode.SITE_NOT_READY.message()), log);
        assertTrue(log.lines().filter(line -> line.contains(warning)).count() == 2, log);
        // Locally the site's store is null.
        assertTrue(log.contains(NullPointerException.class.getName()), log);
    }
}
