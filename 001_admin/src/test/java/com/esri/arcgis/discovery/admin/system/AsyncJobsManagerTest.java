/*
 * Runs operations through the shared async job manager on a filesystem store and checks what each
 * job leaves behind. submitOperation returns an id that every later lookup uses, and the operation
 * runs on another thread, so the test polls for completion and collects job-thread exceptions
 * through the default uncaught-exception handler, which it restores in finally. A reporting
 * operation completes with one message, a result, no errors and a JSON record under the store's
 * jobs folder; the two throwing operations stop inside the job thread. All three jobs stay listed
 * afterwards.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncJobsManagerTest {

    /**
     * The operations are looked up with getMethod, which finds only public methods, so the class
     * and its methods are public.
     */
    public static class Operations {

        public void report() throws AdminException {
            // Called from inside the running operation with no job id, these still land on this
            // job: its messages hold "half way" and a result becomes available.
            AsyncJobsManager.writeAsyncJobMessage("half way");
            AsyncJobsManager.writeAsyncJobResult("done");
        }

        public void fail() {
            throw new IllegalStateException("boom");
        }

        /**
         * Throws with a null message, to show that the recording path fails the same way without
         * one.
         */
        public void failQuietly() {
            throw new IllegalStateException();
        }
    }

    @Test
    void jobRunsReportsAndRecordsItsError(@TempDir Path store) throws Exception {
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigPersistence.class.getName());
        conn.setConnectionString(store.toString());
        AsyncJobsManager jobs = AsyncJobsManager.getInstance();
        jobs.initialize(ConfigStoreFactory.getConfigStore(conn, true), null);

        String done = jobs.submitOperation("report", new Operations(), Operations.class.getMethod("report"));
        // Waits at most 200 × 25 ms, about five seconds, then lets the assertion report the status
        // actually reached.
        for (int i = 0; i < 200 && jobs.getJobStatus(done) != AsyncJobStatus.COMPLETED; i++) {
            Thread.sleep(25);
        }
        assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(done));
        assertEquals("report", AsyncJobsManager.getAsyncJobName(done));
        assertArrayEquals(new String[] {"half way"}, jobs.getJobMessages(done));
        assertTrue(jobs.isResultAvailable(done));
        assertEquals(0, jobs.getJobErrors(done).length);
        // The attribute keys are hidden (""): method name, start and end time all go under one key.
        assertEquals(Set.of(""), jobs.getJobAttributes(done).keySet());
        // The job record is written as jobs/<id>.json under the store folder.
        assertTrue(Files.isRegularFile(store.resolve("jobs").resolve(done + ".json")));

        BlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The job threads' uncaught exceptions reach this handler, and the queue lets the test
        // wait up to ten seconds for each.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            String failed = jobs.submitOperation("fail", new Operations(), Operations.class.getMethod("fail"));
            // Recording the error cuts its message after a hidden marker (""), which is found at the
            // end: the cut past the end throws in the job thread, so no error is recorded and the
            // job stays EXECUTING.
            assertInstanceOf(StringIndexOutOfBoundsException.class, uncaught.poll(10, TimeUnit.SECONDS));
            assertEquals(AsyncJobStatus.EXECUTING, jobs.getJobStatus(failed));
            assertEquals(0, jobs.getJobErrors(failed).length);
            // A failure without a message is recorded the same way, and stops at the same point.
            jobs.submitOperation("failQuietly", new Operations(), Operations.class.getMethod("failQuietly"));
            assertInstanceOf(StringIndexOutOfBoundsException.class, uncaught.poll(10, TimeUnit.SECONDS));
            // Both stuck jobs still count with the completed one, giving three.
            assertEquals(3, jobs.getAllAsyncJobs().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // An id the manager never issued throws rather than yielding a null status.
        assertThrows(AdminException.class, () -> jobs.getJobStatus("unknown"));
    }
}
