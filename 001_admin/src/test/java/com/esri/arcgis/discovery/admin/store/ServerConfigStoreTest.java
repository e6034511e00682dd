package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigStoreTest {

    static ConfigStoreConnection connection(ConfigStoreType type, String className, Path folder) {
        ConfigStoreConnection conn = new ConfigStoreConnection(type);
        conn.setConfigStoreClass(className);
        conn.setConnectionString(folder.toString());
        return conn;
    }

    @Test
    void factoryConnectsAFolderStoreAndValidateRefusesOthers(@TempDir Path dir) throws Exception {
        ConfigStoreConnection conn = connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir);
        String siteKey = ConfigStoreFactory.getConfigStore(conn, true).getSiteKey();
        assertFalse(siteKey.isEmpty());
        // The key is kept in the store; the older store class name opens the same store.
        ConfigStoreConnection older = connection(ConfigStoreType.FILESYSTEM, FSConfigStore.class.getName(), dir);
        assertEquals(siteKey, ConfigStoreFactory.getConfigStore(older, true).getSiteKey());
        assertThrows(AdminException.class, () -> ConfigStoreFactory.getConfigStore(conn, false).getSiteKey());

        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(
                connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir.resolve("missing"))));
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(
                connection(ConfigStoreType.AMAZON, FSConfigPersistence.class.getName(), dir)));

        conn.setSiteStamp("stamp-1");
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(conn));
        ConfigStoreFactory.validateWithoutSiteStamp(conn);
        Files.writeString(Files.createDirectories(dir.resolve("site")).resolve("stamp"), "stamp-1");
        ConfigStoreFactory.validate(conn);
    }
}
