package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The table of running server beans, a file in the runtime folder.
 */
public class EJBRunningTable {

    public static final String TABLE_FILE = "ejb-running-table";

    /** Empties the table: its file in the runtime folder is deleted when there is one. */
    public static void clean(String runtimeDir) throws IOException {
        Files.deleteIfExists(new File(runtimeDir, TABLE_FILE).toPath());
    }
}
