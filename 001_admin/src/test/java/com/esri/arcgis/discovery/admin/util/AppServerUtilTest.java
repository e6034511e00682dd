package com.esri.arcgis.discovery.admin.util;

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

class AppServerUtilTest {

    @Test
    void storeAndLocalFileAreTheEtcFolder(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Path etc = home.resolve("etc");
        // The local file's name and the default type are hidden (""): with no etc folder there is no
        // file, and the default "" comes back.
        assertEquals("", AppServerUtil.getAppServerInfoFromLocalMachine());

        // The store's connection file is the etc folder itself (hidden name), so getting the store
        // fails (and makes etc) before the site's deployment config is reached.
        assertEquals(AgsadminLogCode.FAILED_TO_GET_APP_SERVER.message(),
                assertThrows(AdminException.class, AppServerUtil::getAppServerInfoFromConfigStore).getMessage());
        assertEquals(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER.message(),
                assertThrows(AdminException.class, AppServerUtil::saveAppServerInfoInConfigStore).getMessage());
        assertEquals(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER.message(),
                assertThrows(AdminException.class, AppServerUtil::saveAppServerInfoLocalMachine).getMessage());

        // Now the "file" is the etc folder: it can't be read as text.
        assertTrue(Files.isDirectory(etc));
        assertEquals(AgsadminLogCode.FAILED_TO_GET_APP_SERVER.message(),
                assertThrows(AdminException.class, AppServerUtil::getAppServerInfoFromLocalMachine).getMessage());

        // Deleting the file deletes the etc folder when it is empty, and leaves it when not.
        Files.createFile(etc.resolve("kept"));
        AppServerUtil.deleteAppServerInfoLocalMachine();
        assertTrue(Files.exists(etc.resolve("kept")));
        Files.delete(etc.resolve("kept"));
        AppServerUtil.deleteAppServerInfoLocalMachine();
        assertTrue(Files.notExists(etc));
    }
}
