package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFiltersTest {

    @Test
    void orphanFilterDeletesNothingAndSkipFilterPassesOnlyFolders(@TempDir Path dir) throws Exception {
        Path orphan = Files.createFile(dir.resolve("job1.status"));
        Path file = Files.createFile(dir.resolve("report.txt"));
        File folder = Files.createDirectory(dir.resolve("job2")).toFile();

        // The companion's suffix and separator are hidden (""): every file ends with the suffix, its
        // base name is "", and the companion looked for is the folder itself, which is there.
        assertEquals(0, dir.toFile().listFiles(new OrphanFileFilter(null)).length);
        assertTrue(Files.exists(orphan) && Files.exists(file));

        // The skipped name and suffix are hidden too: every file ends with "", only folders pass.
        assertArrayEquals(new File[] {folder}, dir.toFile().listFiles(new SkipFileFilter(null)));
    }
}
