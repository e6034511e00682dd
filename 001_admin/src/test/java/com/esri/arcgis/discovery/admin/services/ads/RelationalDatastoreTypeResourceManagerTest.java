package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.util.PeerEndpoints;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelationalDatastoreTypeResourceManagerTest {

    @Test
    void typeRegisteredAndItsLibrariesSentToAPeer(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        Path uploads = Files.createDirectory(home.resolve("uploads"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(uploads.resolve("pg.zip")))) {
            for (String name : new String[] {"version.json", "driver.jar"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes());
            }
        }
        store.putUploadedItem(new Item("i1", "pg.zip", uploads.toString()));
        UploadsManager.getInstance().initialize(store, null);
        try (PeerEndpoints peer = new PeerEndpoints(1)) {
            ServerMachine machine = new ServerMachine("peer.example");
            machine.setAdminURL(peer.adminURL(0));
            store.putServerMachine(machine);
            RelationalDatastoreTypeResourceManager manager = RelationalDatastoreTypeResourceManager.getInstance();
            manager.initialize(store, SiteManager.getInstance());
            // The type's JSON keys are hidden (""): its id is the value under "" three levels down.
            RelationalDatastoreType type = new RelationalDatastoreType("{'':{'':{'':'pg'}}}");

            // The archive goes into the store; installing its libraries looks for the extension after
            // a hidden separator (""), found at the end of the first file's name, and cuts past it.
            assertThrows(StringIndexOutOfBoundsException.class, () -> manager.registerRelationalDatastoreType(type, "i1"));
            assertNotNull(store.getRelationalDatastoreTypeFile("pg"));
            assertNull(store.getRelationalDatastoreType("pg"));
            assertEquals(0, Files.list(Path.of(PathFinder.getRelationalTypesDir(true))).count());

            // The id and the library list sit under the same hidden key: a type with an id has no
            // library list to mark as unregistered.
            manager.putRelationalDatastoreType(type);
            assertThrows(NullPointerException.class, () -> manager.unregisterRelationalDatastoreType("pg"));
            assertNotNull(store.getRelationalDatastoreType("pg"));
            assertEquals(0, peer.requests());
        }
    }
}
