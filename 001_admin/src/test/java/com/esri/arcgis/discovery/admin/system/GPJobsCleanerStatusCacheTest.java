/*
 * Checks how the GP jobs cleaner's status cache decides expiry from the age of each job folder
 * under a service folder, with the home folder set to a temporary directory; also covers a job
 * whose folder is absent.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPJobsCleanerStatusCacheTest {

    /**
     * One hour in milliseconds, as a long so the multiples below are long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    @Test
    void jobsExpireByTheirFolderAge(@TempDir Path home) {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        File service = home.resolve("jobs").toFile();
        File fresh = new File(service, "fresh");
        File old = new File(service, "old");
        fresh.mkdirs();
        old.mkdirs();
        // Three hours back is older than both durations given to the cache, while "fresh" keeps
        // its creation time.
        old.setLastModified(System.currentTimeMillis() - 3 * HOUR);

        GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(service, HOUR, 2 * HOUR);
        // The status file's name is hidden (""), so the status file is the job folder itself,
        // which can't be read as one: its status stays 10.
        assertEquals(10, cache.getStatus("fresh"));
        assertFalse(cache.isJobExpired("fresh"));
        assertTrue(cache.isJobExpired("old"));
        // No "gone" folder exists, so its status is INVALID and it counts as expired.
        assertEquals(GPJobsCleanerStatusCache.INVALID, cache.getStatus("gone"));
        assertTrue(cache.isJobExpired("gone"));
    }
}
