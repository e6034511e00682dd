package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Configuration stores in folders, for tests.
 */
public final class FolderStores {

    /** A store connected to a new folder of that path. */
    public static ConfigStore create(Path folder) throws Exception {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigPersistence.class.getName());
        conn.setConnectionString(Files.createDirectory(folder).toString());
        return ConfigStoreFactory.getConfigStore(conn, true);
    }
}
