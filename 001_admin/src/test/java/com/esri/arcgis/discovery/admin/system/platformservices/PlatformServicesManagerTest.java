package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformServicesManagerTest {

    @Test
    void siteWideJobsStopWhereTheSiteHasNoStore(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        SiteManager site = SiteManager.getInstance();
        site.reinitialize();
        PlatformServicesManager manager = PlatformServicesManager.getInstance();

        // The password file's folder and name are hidden (""): the path is the etc folder, which
        // cannot be read as a file, so the password stays unset.
        manager.initialize(null, site);
        assertNull(PlatformServicesManager.sparkWebUIPassword);

        // The site's connection file name is hidden (""): the site never gets its store, so every
        // site-wide job stops at its first call on the store, before any peer is asked.
        AdminException status = assertThrows(AdminException.class, () -> manager.getServiceStatusById("sync"));
        assertTrue(status.getCause() instanceof NullPointerException);
        // start and stop fetch the service before their try: the failure is not turned into a state
        assertThrows(NullPointerException.class, () -> manager.startService("sync"));
        assertThrows(NullPointerException.class, () -> manager.stopService("sync"));
        assertThrows(AdminException.class, () -> manager.startServiceLocal("sync"));
        AdminException reset = assertThrows(AdminException.class, () -> manager.resetService("sync"));
        assertTrue(reset.getCause() instanceof NullPointerException);
        AdminException health = assertThrows(AdminException.class, () -> manager.getServiceHealth("sync"));
        assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), health.getMessage());
    }
}
