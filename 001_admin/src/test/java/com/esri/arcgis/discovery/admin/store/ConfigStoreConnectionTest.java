package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreConnectionTest {

    @Test
    void defaultConnectionAndItsForms(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStoreConnection conn = ConfigStoreFactory.getDefaultConnection(true);
        assertEquals(ConfigStoreType.FILESYSTEM, conn.getType());
        assertEquals(FSConfigPersistence.class.getName(), conn.getConfigStoreClass());
        assertEquals(home.resolve("config-store").toString(), conn.getConnectionString());
        assertTrue(Files.isDirectory(home.resolve("config-store")));
        assertTrue(conn.isSameLocation(ConfigStoreFactory.getDefaultConnection(false)));

        // The secret is kept encrypted under this machine's key, a file made in etc on first use.
        conn.setConnectionSecret("s3cret");
        assertEquals("s3cret", conn.getConnectionSecret());
        assertTrue(Files.exists(home.resolve("etc").resolve("machine.key")));

        // Every key of the properties and JSON forms is hidden (""), so only the last value set stays:
        // the local repository path.
        Properties props = conn.toProperties();
        assertEquals(1, props.size());
        assertEquals(home.resolve("local").toString(), props.getProperty(""));
        JSONObject json = ConfigStoreConnection.toJSON(conn, true);
        assertEquals(1, json.length());
        assertEquals(home.resolve("local").toString(), json.getString(""));

        // Read back, that path is taken for the store type and refused.
        Path file = home.resolve("connection.xml");
        conn.writeToFile(file.toString());
        assertThrows(IllegalArgumentException.class, () -> new ConfigStoreConnection(file.toString()));
        Exception e = assertThrows(Exception.class, () -> ConfigStoreConnection.fromJSONString(json.toString()));
        assertEquals("Invalid config store type: , FILESYSTEMAMAZONAZURE.", e.getMessage());
        assertThrows(InvalidSiteException.class, () -> new ConfigStoreConnection(home.resolve("none.xml").toString()));

        // A connection given no store class is written without one.
        ConfigStoreConnection bare = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        bare.setConnectionString(home.toString());
        bare.writeToFile(file.toString());
        assertTrue(Files.readString(file).contains(home.resolve("local").toString()));

        // The factory's connection file name is hidden too: it names the etc folder, which cannot be written.
        assertThrows(FileNotFoundException.class, ConfigStoreFactory::createDefaultConnection);
    }
}
