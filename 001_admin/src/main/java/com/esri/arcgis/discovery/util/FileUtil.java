package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileUtil {

    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Writes the text to the file, replacing its content when overwrite is set, else appending. */
    public static void writeStringToFile(String path, String content, boolean overwrite) throws IOException {
        Path file = Paths.get(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
    }

    /** Whether the two paths name the same folder (their canonical paths are equal). */
    public static boolean isSameDirectory(String path, String otherPath) throws IOException {
        return new File(path).getCanonicalPath().equals(new File(otherPath).getCanonicalPath());
    }

    /** The resource of that name beside the class (as {@link Class#getResourceAsStream} finds it), or null. */
    public static InputStream getFileResourceAsStream(Class<?> clazz, String name) {
        return clazz.getResourceAsStream(name);
    }

    /**
     * Deletes the folder and all it holds; whether it was there.
     *
     * @throws UncheckedIOException if it is there and can't be deleted
     */
    public static boolean deleteDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return false;
        }
        try {
            FileUtils.deleteDirectory(dir);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new, empty folder in the system's temp folder, its name starting with the prefix. */
    public static File createTempDirectory(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /** Copies the stream to its end into the other; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
