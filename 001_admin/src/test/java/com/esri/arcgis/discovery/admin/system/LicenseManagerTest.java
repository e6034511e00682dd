package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    @Test
    void licenceIsRefusedAndThePeriodicCheckLogsIt(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        LicenseManager licenses = new LicenseManager();
        AdminException refused = assertThrows(AdminException.class, licenses::checkLicense);
        assertEquals(AgsadminLogCode.LICENSE_REFUSED.message(), refused.getMessage());

        // The site manager starts the checks when the site connects, which it never does (the
        // connection file's name is hidden, ""). Started here, the first check runs at once and
        // logs the refusal after its prefix (hidden, "") and then the exception.
        licenses.start();
        Path log = home.resolve("logs").resolve("admin.log");
        String[] expected = {" DEBUG 0 " + refused.getMessage() + "\n", " DEBUG 0 " + refused + "\n"};
        for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains(expected[1])); i++) {
            Thread.sleep(25);
        }
        for (String line : expected) {
            assertTrue(Files.readString(log).contains(line), line);
        }
    }
}
