package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ServerConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AGSTokenManagerTest {

    @Test
    void noTokenManagerWithoutItsHiddenSettings(@TempDir Path home) {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The constructor reads its expiry settings under hidden names (""), which the admin
        // properties (whose file name is hidden too) do not hold: it throws, so no token is
        // generated or validated.
        RuntimeException e = assertThrows(RuntimeException.class, AGSTokenManager::new);
        assertEquals(AgsadminLogCode.ADMIN_MISSING_KEY_PROP.params("").message(), e.getMessage());

        // The site's admin tokens come from it: asking for one reports that.
        AdminException a = assertThrows(AdminException.class, () -> AdminTokenUtil.generateAdminToken(new ServerConfigStore()));
        assertEquals(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE.message(), a.getMessage());
        assertEquals(e.getMessage(), a.getCause().getMessage());
    }
}
