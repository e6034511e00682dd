package com.esri.arcgis.discovery.util.gp;

import java.net.URI;

/**
 * Tells where the jobs of an asynchronous service are kept.
 */
public class JobStoreUtil {

    /**
     * True when the job directory is a store reached by URL (a URI whose scheme is not "file" and
     * is longer than a drive letter) rather than a folder on disk.
     */
    public static boolean isCloudJobDirectory(String jobDir) {
        if (jobDir == null) {
            return false;
        }
        try {
            String scheme = new URI(jobDir.trim()).getScheme();
            return scheme != null && scheme.length() > 1 && !scheme.equalsIgnoreCase("file");
        } catch (Exception e) {
            return false;
        }
    }
}
