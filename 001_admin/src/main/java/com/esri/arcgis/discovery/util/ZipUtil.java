/*
 * Extracts zip archives into a folder and writes new archives from names and bytes held in memory.
 * unzip resolves each entry's path against the normalized target folder and refuses any entry that
 * would land outside it, while zip pairs names with contents by index.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtil {

    /** Extracts every entry of the archive into the folder, keeping the entries' paths. */
    public static void unzip(String zip, String destDir) throws IOException {
        // Made absolute and normalized so the startsWith check below compares paths of the same
        // form.
        Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = dest.resolve(entry.getName()).normalize();
                // An entry named ../x normalizes to a path beside dest, not under it, so the whole
                // extraction stops here with an IOException; entries written before it stay on
                // disk.
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // An archive need not list a folder entry before its files, so each file's parent
                // folders are created here.
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Writes a new archive holding one entry of each name with the bytes at the same index. */
    public static void zip(String zip, String[] names, byte[][] contents) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // contents needs at least names.length items; any beyond that are ignored.
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(contents[i]);
                out.closeEntry();
            }
        }
    }
}
