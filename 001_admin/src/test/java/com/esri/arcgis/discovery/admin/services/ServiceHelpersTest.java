package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceHelpersTest {

    @Test
    void filtersAndThreadsOnATempFolder(@TempDir Path dir) throws Exception {
        Files.createFile(dir.resolve("a.txt"));
        Files.createDirectory(dir.resolve("d"));
        Files.createDirectory(dir.resolve(".h"));
        ServiceManager manager = ServiceManager.getInstance();
        // The suffixes and the hidden-folder prefix are hidden (""): every name ends with, starts with
        // and holds "" past its start.
        assertEquals(Set.of("d", ".h"), names(dir, new DirectoryFilter(manager)));
        assertEquals(Set.of("d", ".h"), names(dir, new DirectorySuffixFilter(manager)));
        assertEquals(Set.of(), names(dir, new NonHiddenDirectoryFilter(manager)));
        assertEquals(Set.of("d", ".h"), names(dir, new SuffixExclusionFilter(manager)));
        assertEquals(Set.of("a.txt", "d", ".h"), names(dir, new BackupSuffixFilter()));
        assertEquals(Set.of("d", ".h"),
                names(dir, new BackupCandidateFilter(manager, Map.of(dir.resolve("a.txt").toString(), "in use"))));
        assertEquals(Set.of("a.txt", "d", ".h"), Set.of(dir.toFile().list(new ExtensionFileFilter(new ExtensionManager()))));

        Thread thread = new DaemonThreadFactory(manager).newThread(() -> { });
        assertTrue(thread.isDaemon());
        assertEquals("", thread.getName());
        Thread cleanup = new DirectoryCleanupThread(manager, dir.resolve("d").toString(), null, dir.resolve(".h").toString(), null);
        cleanup.start();
        cleanup.join();
        assertEquals(Set.of("a.txt"), Set.of(dir.toFile().list()));
    }

    @Test
    void serverFoldersBackedUpAndRemovedWithRetries(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        Path output = home.resolve("arcgisoutput");
        store.putServerDirectory(new ServerDirectory("arcgisoutput", ServerDirectoryType.OUTPUT, output.toString(), "/rest/directories/arcgisoutput"));
        Files.createDirectories(output.resolve("maps").resolve("roads.T"));
        Files.writeString(output.resolve("maps").resolve("roads.T").resolve("tile.png"), "png");
        ServiceManager manager = ServiceManager.getInstance();
        manager.initialize(store, null);
        Service service = new Service(new ServiceTypeInfo("T"));
        service.setName("roads");
        FQServiceName fqsn = new FQServiceName("maps", "roads", "T");

        new ServiceBackupTask(manager, null, fqsn, "maps", service, 42L).call();
        Path backup = output.resolve("maps").resolve("roads.T.backup");
        assertEquals("png", Files.readString(backup.resolve("42").resolve("tile.png")));

        // A backup in the way that cannot be removed as a folder: the removal fails, retries every 5 s
        // and succeeds once it is gone.
        new ServiceBackupTask(manager, fqsn, fqsn, "maps", service, 43L).call();
        assertEquals(List.of("43"), Arrays.asList(backup.toFile().list()));
        FileUtil.deleteDir(backup.toString());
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
        new ServiceDirsRemovalTask(manager, fqsn).call();
        remover.join();
        assertFalse(Files.exists(backup));
        assertTrue(Files.exists(output.resolve("maps").resolve("roads.T").resolve("tile.png")));
        List<String> log = Files.readAllLines(home.resolve("logs").resolve("admin.log"));
        assertEquals(List.of("Starting to backup server directories for service: maps/roads.T.",
                "Server directories backup service success: maps/roads.T.",
                "Starting to remove server directories backup for service: maps/roads.T.",
                "Removal of server directories backup service success: maps/roads.T.",
                "Starting to backup server directories for service: maps/roads.T.",
                "Server directories backup service success: maps/roads.T.",
                "Starting to remove server directories backup for service: maps/roads.T.",
                "Removal of server directories backup service failed retrying: maps/roads.T.",
                "Removal of server directories backup service success after retries: maps/roads.T."),
                log.stream().filter(line -> !line.contains(" DEBUG ")).map(line -> line.split(" ", 4)[3])
                        .collect(Collectors.toList()));
    }

    private static Set<String> names(Path dir, FileFilter filter) {
        return Arrays.stream(dir.toFile().listFiles(filter)).map(File::getName).collect(Collectors.toCollection(TreeSet::new));
    }
}
