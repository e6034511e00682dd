/*
 * Checks how DirJobScanner turns entries in a jobs folder into queued Job objects. It queues only
 * while the queue has room and reads a job's JSON request properties from its file. It remembers
 * the jobs it has already queued until they leave the folder.
 */
package com.esri.arcgis.discovery.util.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirJobScannerTest {

    @Test
    void scanQueuesEachJobOnceWhileThereIsRoom(@TempDir Path jobDir) throws Exception {
        // The scanner thread's folder is <jobs folder> + "/" + a hidden name (""): the jobs folder itself.
        Path jobs = Files.createDirectory(jobDir.resolve("jobs"));
        Files.writeString(jobs.resolve("j1"), "{\"user\": \"u\"}");
        Files.createDirectory(jobs.resolve("j2"));
        Files.writeString(jobs.resolve("j3"), "");
        jobs.resolve("j1").toFile().setLastModified(1000);
        jobs.resolve("j2").toFile().setLastModified(2000);
        jobs.resolve("j3").toFile().setLastModified(3000);
        DirJobScanner scanner = new DirJobScanner(new File(jobs.toString() + File.separator + ""));
        LinkedBlockingQueue<Job> pending = new LinkedBlockingQueue<Job>();
        // Two slots mean the first round queues j1 and j2, and j3 waits until the test drains the
        // queue.
        AtomicInteger capacity = new AtomicInteger(2);

        // As the scanner thread calls it: again at once while it queues one.
        while (scanner.pluckJobsAndPutIntoExecutorQueue(pending, capacity));
        assertEquals(2, pending.size());
        Job first = pending.take();
        assertEquals("j1", first.getJobID());
        assertEquals("u", first.getRequestProperties().getString("user"));
        // j2 is a directory, so its job carries no request properties.
        assertNull(pending.take().getRequestProperties());

        while (scanner.pluckJobsAndPutIntoExecutorQueue(pending, capacity));
        assertEquals("j3", pending.take().getJobID());
        // The repeated loop queued j3 just once, since nothing follows it.
        assertNull(pending.poll());

        // A job is queued again only after it has left the folder and come back.
        Files.delete(jobs.resolve("j3"));
        // With j3 gone the call returns false. The removal also clears the scanner's memory of j3,
        // so writing the file again queues it anew.
        assertFalse(scanner.pluckJobsAndPutIntoExecutorQueue(pending, capacity));
        Files.writeString(jobs.resolve("j3"), "");
        while (scanner.pluckJobsAndPutIntoExecutorQueue(pending, capacity));
        assertEquals("j3", pending.take().getJobID());
    }
}
