/*
 * Exercises the services package's file filters, thread factory and service-folder backup helpers
 * on temporary folders. The first test runs each filter over one file, one plain folder and one
 * dot-prefixed folder. The last two tests build a folder store whose one output directory holds
 * maps/roads.T and re-initialize the shared ServiceManager instance with it. They then check that
 * editing backs the service folder up, deleting removes the backup, and a failed backup removal is
 * retried. Background work is waited for by polling with await rather than by joining threads.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceHelpersTest {

    @Test
    void filtersAndThreadsOnATempFolder(@TempDir Path dir) throws Exception {
        // One file, one plain folder and one dot-prefixed folder let each filter show whether it
        // tells files from folders and plain names from dotted ones.
        Files.createFile(dir.resolve("a.txt"));
        Files.createDirectory(dir.resolve("d"));
        Files.createDirectory(dir.resolve(".h"));
        ServiceManager manager = ServiceManager.getInstance();
        // The suffixes and the hidden-folder prefix are hidden (""): every name ends with, starts with
        // and holds "" past its start.
        assertEquals(Set.of("d", ".h"), names(dir, new DirectoryFilter(manager)));
        assertEquals(Set.of("d", ".h"), names(dir, new DirectorySuffixFilter(manager)));
        // Both folders are rejected: every name counts as starting with the prefix, so d is
        // treated as hidden as well.
        assertEquals(Set.of(), names(dir, new NonHiddenDirectoryFilter(manager)));
        assertEquals(Set.of("d", ".h"), names(dir, new SuffixExclusionFilter(manager)));
        // This filter accepts the plain file too, unlike the folder filters above.
        assertEquals(Set.of("a.txt", "d", ".h"), names(dir, new BackupSuffixFilter()));
        assertEquals(Set.of("d", ".h"),
                names(dir, new BackupCandidateFilter(manager, Map.of(dir.resolve("a.txt").toString(), "in use"))));
        assertEquals(Set.of("a.txt", "d", ".h"), Set.of(dir.toFile().list(new ExtensionFileFilter(new ExtensionManager()))));

        Thread thread = new DaemonThreadFactory(manager).newThread(() -> { });
        // Daemon threads never keep the JVM from exiting.
        assertTrue(thread.isDaemon());
        assertEquals("", thread.getName());
        Thread cleanup = new DirectoryCleanupThread(manager, dir.resolve("d").toString(), null, dir.resolve(".h").toString(), null);
        cleanup.start();
        // After the join only a.txt remains, so the thread deleted both folder paths it was given.
        cleanup.join();
        assertEquals(Set.of("a.txt"), Set.of(dir.toFile().list()));
    }

    @Test
    void editBacksUpTheServiceFoldersAndDeleteRemovesTheBackup(@TempDir Path home) throws Exception {
        ConfigStore store = storeWithOutputDirectory(home);
        Files.createDirectories(home.resolve("store").resolve("system"));
        // Turns on backupServerDirectories in the store's system properties; the backups checked
        // below come from edits made with this setting on.
        Files.writeString(home.resolve("store").resolve("system").resolve("properties.json"), "{'backupServerDirectories':'true'}");
        ServiceManager manager = ServiceManager.getInstance();
        manager.initialize(store, null);
        manager.createFolder(new Folder("maps"));
        Service service = new Service(new ServiceTypeInfo("T"));
        service.setName("roads");
        manager.createService("maps", service, false);
        // Backups sit beside the service folder as <service>.<type>.backup, with one subfolder per
        // edit time.
        Path backups = home.resolve("arcgisoutput").resolve("maps").resolve("roads.T.backup");

        // Each edit backs the folder up for the time of the service's last edit, in place of the older backup.
        for (int edit = 0; edit < 2; edit++) {
            // The time is read before editService is called, because the backup subfolder is named
            // with the edit time current when the edit starts.
            String lastEdit = String.valueOf(store.getServiceLastEditedTime("maps", "roads", "T"));
            manager.editService("maps", service);
            Path tile = backups.resolve(lastEdit).resolve("tile.png");
            // The copy runs in the background. Waiting for size 3, the length of "png", makes sure
            // the file is fully written, not just created.
            await(() -> Files.exists(tile) && Files.size(tile) == 3);
            assertEquals(List.of(lastEdit), Arrays.asList(backups.toFile().list()));
        }

        manager.deleteServicesEx(List.of(new FQServiceName("maps", "roads", "T")), true);
        Path log = home.resolve("logs").resolve("admin.log");
        // Deletion runs in the background. The wait ends once the backup is gone and the success
        // message is the log's last line.
        await(() -> !Files.exists(backups)
                && Files.readString(log).trim().endsWith("Removal of server directories backup service success: maps/roads.T."));
        assertFalse(Files.exists(backups));
        // The service's own output folder is removed along with its backup.
        assertFalse(Files.exists(home.resolve("arcgisoutput").resolve("maps").resolve("roads.T")));
    }

    @Test
    void backupRemovalRetriedUntilItSucceeds(@TempDir Path home) throws Exception {
        ServiceManager manager = ServiceManager.getInstance();
        manager.initialize(storeWithOutputDirectory(home), null);
        FQServiceName fqsn = new FQServiceName("maps", "roads", "T");
        // A backup in the way that cannot be removed as a folder: the removal fails, retries every 5 s
        // and succeeds once it is gone.
        Path backup = home.resolve("arcgisoutput").resolve("maps").resolve("roads.T.backup");
        // A plain file at the backup path makes the removal fail. The side thread deletes it after
        // about 1 s, well before the first retry fires.
        Files.writeString(backup, "in the way");
        Thread remover = new Thread(() -> {
            try {
                Thread.sleep(1000);
                Files.delete(backup);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        remover.start();
        // call() runs on the test thread and returns only after removal has succeeded, so the join
        // that follows just collects the side thread.
        new ServiceDirsRemovalTask(manager, fqsn).call();
        remover.join();
        assertFalse(Files.exists(backup));
        // Only the backup is removed; the service folder and its tile stay.
        assertTrue(Files.exists(home.resolve("arcgisoutput").resolve("maps").resolve("roads.T").resolve("tile.png")));
        List<String> log = Files.readAllLines(home.resolve("logs").resolve("admin.log"));
        assertEquals(List.of("Starting to remove server directories backup for service: maps/roads.T.",
                "Removal of server directories backup service failed retrying: maps/roads.T.",
                "Removal of server directories backup service success after retries: maps/roads.T."),
                log.stream().filter(line -> !line.contains(" DEBUG ")).map(line -> line.split(" ", 4)[3])
                        .collect(Collectors.toList()));
    }

    /** A folder store with one output directory that holds the service maps/roads.T's folder. */
    private static ConfigStore storeWithOutputDirectory(Path home) throws Exception {
        // The home property is set first, because the logs folder the tests read lives under it.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        Path output = home.resolve("arcgisoutput");
        // Registers the output directory under its name and virtual path. Service folders are then
        // found as <output>/<folder>/<service>.<type>.
        store.putServerDirectory(new ServerDirectory("arcgisoutput", ServerDirectoryType.OUTPUT, output.toString(), "/rest/directories/arcgisoutput"));
        Files.createDirectories(output.resolve("maps").resolve("roads.T"));
        Files.writeString(output.resolve("maps").resolve("roads.T").resolve("tile.png"), "png");
        return store;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for at most 10 s. On timeout it returns quietly and leaves the failure
        // to the assertion that follows.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    private static Set<String> names(Path dir, FileFilter filter) {
        // The order of listFiles is unspecified, so the names are compared as a set.
        return Arrays.stream(dir.toFile().listFiles(filter)).map(File::getName).collect(Collectors.toCollection(TreeSet::new));
    }
}
