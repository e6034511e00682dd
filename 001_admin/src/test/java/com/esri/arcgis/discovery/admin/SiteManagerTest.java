package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteManagerTest {

    @Test
    void siteThatIsNotConnected(@TempDir Path home) throws Exception {
        // A home where no etc folder can be made: not configured.
        System.setProperty(PathFinder.HOME_PROPERTY, Files.createFile(home.resolve("file")).toString());
        SiteManager site = SiteManager.getInstance();
        site.reinitialize();
        assertFalse(site.isSiteConfigured());
        assertFalse(site.isSiteReady());

        // The connection file's name is hidden (""), so isConnected() checks the etc folder itself,
        // which it creates: any other home counts as configured. Reading that "file" then fails, which
        // is logged, and the site is not ready.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        site.reinitialize();
        assertTrue(site.isSiteConfigured());
        assertFalse(site.isSiteReady());
        assertNull(site.getConfigStore());
        assertTrue(Files.readString(home.resolve("logs").resolve("admin.log")).contains(InvalidSiteException.class.getName()));
        assertThrows(AdminException.class, site::getServerMachineManager);
        assertThrows(AdminException.class, () -> site.synchronizeWithSiteLocal(site.new SyncWithSiteRequestParams()));

        // Disconnecting deletes that "file": the etc folder.
        site.disconnectFromSite();
        assertFalse(Files.exists(home.resolve("etc")));
    }
}
