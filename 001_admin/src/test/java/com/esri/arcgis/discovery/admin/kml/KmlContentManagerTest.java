/*
 * Tests the KML content manager over a folder-backed config store holding a KML and an output
 * server directory. It shows how stored packages map to KMZ files on disk, how a failed KMZ
 * creation leaves no file or package behind, and how the backup task copies a KMZ into the store
 * or gives up after retries, logging either outcome to the admin log.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KmlContentManagerTest {

    @Test
    void kmzItemsAreFoundButCreationStopsAtTheHiddenCharset(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        Path kml = Files.createDirectory(home.resolve("kml"));
        // Both directories are registered before initialize; the KML directory is where package
        // files are resolved, as the path assertion below shows.
        store.putServerDirectory(new ServerDirectory("kml", ServerDirectoryType.KML, kml.toString(), null));
        store.putServerDirectory(new ServerDirectory("out", ServerDirectoryType.OUTPUT, home.toString(), null));
        KmlContentManager manager = KmlContentManager.getInstance();
        manager.initialize(store);

        // The KMZ extension is hidden (""), so every package with a name counts as a KMZ.
        store.putPkg(new Item("p1", "a.kmz", null));
        Files.writeString(kml.resolve("a.kmz"), "zip");
        Item[] items = manager.getKmzItems();
        assertEquals(1, items.length);
        // The item's server path is the package name resolved under the KML directory, made
        // absolute.
        assertEquals(kml.resolve("a.kmz").toFile().getAbsolutePath(), items[0].getPathOnServer());
        // Lookup by name ignores case.
        assertEquals("p1", manager.getKmzItem("A.KMZ").getItemID());
        // A name with no stored package gives null rather than an exception.
        assertNull(manager.getKmzItem("b.kmz"));
        store.putPkg(new Item("p2", "b.kmz", null));
        // Listing fails as a whole once a package, b.kmz, has no file in the KML folder.
        assertThrows(AdminException.class, manager::getKmzItems);

        // The KML's charset is hidden (""): creation stops before the zip, the package and the backup.
        Item item = new Item(null, "c.kmz", null);
        AdminException e = assertThrows(AdminException.class,
                () -> manager.createKmz(XMLUtil.createNewXMLDocument("kml"), item));
        assertEquals(AgsadminLogCode.KMZ_CREATION_FAILED.message(), e.getMessage());
        // The charset failure is wrapped in an AdminException carrying the creation-failed
        // message.
        assertInstanceOf(UnsupportedEncodingException.class, e.getCause());
        assertFalse(Files.exists(kml.resolve("c.kmz")));
        assertFalse(store.existsPkg(item.getItemID()));
    }

    @Test
    void backupIsRetriedUntilItGivesUp(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        KmlContentManager manager = new KmlContentManager();
        manager.initialize(store);
        Path kmz = Files.writeString(home.resolve("a.kmz"), "zip");
        Path log = home.resolve("logs").resolve("admin.log");

        // call() runs on this thread, so the copy and its log line exist when it returns.
        new KmzBackupTask(manager, kmz.toString(), "a.kmz").call();
        // The copy lands under kmzbackups in the store folder, named by the second argument.
        assertEquals("zip", Files.readString(home.resolve("store").resolve("kmzbackups").resolve("a.kmz")));
        assertTrue(Files.readString(log).contains(AgsadminLogCode.KMZ_BACKUP_SUCCESS.params(kmz).message()));

        // A file that is not there fails every try: ten tries a second apart.
        String missing = home.resolve("b.kmz").toString();
        // call() still returns normally after the last try; the failure shows only in the log.
        new KmzBackupTask(manager, missing, "b.kmz").call();
        assertTrue(Files.readString(log).contains(
                AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params(missing).message()));
    }
}
