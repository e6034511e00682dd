/*
 * Checks that CallableUtil.execute runs each callable on a worker that sees the caller's admin
 * operation context and async job id, and returns one future per callable in input order. The
 * calling thread is attached to a context and a job first. The finally block detaches both, so
 * later tests that run on this thread start without them.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class CallableUtilTest {

    @Test
    void workersRunInTheCallersContextAndJob() throws Exception {
        AdminOperationContext context = new AdminOperationContext(Map.of("f", "json"));
        AdminOperationContextManager.attachCurrentThreadToContext(context);
        // Each worker reads the job id back through getAsyncJobId, so it has to be adopted before
        // execute is called.
        AsyncJobsManager.adoptThread("job-1");
        try {
            Callable<Object[]> report = () -> new Object[] {AdminOperationContextManager.getContext(), AsyncJobsManager.getAsyncJobId()};
            Callable<Object[]> fail = () -> {
                throw new IllegalStateException("boom");
            };
            // The failing callable sits between two reporting ones, so the test also shows that
            // one failure neither stops nor reorders the others.
            List<Future<Object[]>> futures = CallableUtil.execute(Arrays.asList(report, fail, report));
            assertEquals(3, futures.size());
            for (int i : new int[] {0, 2}) {
                assertSame(context, futures.get(i).get()[0]);
                assertEquals("job-1", futures.get(i).get()[1]);
            }
            // A failed task is left to its future.
            assertThrows(ExecutionException.class, () -> futures.get(1).get());
        } finally {
            AsyncJobsManager.detachThread();
            AdminOperationContextManager.detachCurrentThreadFromContext();
        }
    }
}
