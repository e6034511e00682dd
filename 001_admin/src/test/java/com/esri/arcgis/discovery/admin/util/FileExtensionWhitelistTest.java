package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExtensionWhitelistTest {

    @Test
    void namesWithoutExtensionAreBlockedAndOthersStopAtTheSite(@TempDir Path home) {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        FileExtensionWhitelist whitelist = new FileExtensionWhitelist("pdf, txt", "uploadExtensions");
        for (String name : new String[] {"readme", "readme."}) {
            AdminException e = assertThrows(AdminException.class, () -> whitelist.assertValidExtension(name));
            assertEquals(AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message(), e.getMessage());
        }
        // An extension is looked up in the site's system properties before the defaults; the site
        // is never ready (the connection file's name is hidden, ""), so even a default one fails.
        AdminException e = assertThrows(AdminException.class, () -> whitelist.assertValidExtension("a.PDF"));
        assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), e.getMessage());
    }
}
