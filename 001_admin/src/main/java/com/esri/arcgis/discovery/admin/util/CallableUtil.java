/*
 * Runs a batch of Callables on a new thread pool and returns their Futures once all have finished
 * or timed out. The pool captures the calling thread's admin operation context at construction,
 * plus the async job id if the caller runs inside an async job. Before each task it attaches these
 * to the worker thread, and afterwards it detaches the context, so tasks see the same context as
 * the thread that called execute.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for Callables.
 * 
 */
public class CallableUtil {

	public static <V> List<Future<V>> execute(List<Callable<V>> tasks) throws InterruptedException {
		// A timeout of -1 with a null unit selects the untimed invokeAll below.
		return execute(tasks, -1, null);
	}

	public static <V> List<Future<V>> execute(List<? extends Callable<V>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
		boolean breakFlag = AdminTokenUtil.breakFlag;
		// One thread per task; max(..., 1) keeps the size at least one, because ThreadPoolExecutor
		// rejects a maximum pool size of zero.
		ExecutorService es = new ContextAwareExecutor(Math.max(tasks.size(), 1));
		List<Future<V>> futures = null;
		try {
			// Both a positive timeout and a non-null unit are needed for the timed form; invokeAll
			// cancels tasks still running when it expires.
			if ((timeout > 0) && (unit != null)){
				futures = es.invokeAll(tasks, timeout, unit);
			} else {
				futures = es.invokeAll(tasks);
			}
		} catch (InterruptedException ie) {
			// The pool is stopped before the interruption is rethrown.
			es.shutdownNow();
			throw ie;
		}
		for (Future<V> f : futures) {
			try {
				// invokeAll returns only when every task is done, so get does not wait. It only
				// surfaces interruption; task failures and cancellations are swallowed, and
				// callers must inspect the returned futures.
				f.get();
			} catch (InterruptedException ie) {
				es.shutdownNow();
				throw ie;
			} catch (Exception ex) {
				//Intentionally ignore these exceptions and let the application continue
			}
			// With breakFlag set, only the first future is checked.
			if (breakFlag) break;
		}
		// Releases the pool's threads; the returned futures are already complete.
		es.shutdownNow();
		return futures;
	}

	static class ContextAwareExecutor extends ThreadPoolExecutor{

		AdminOperationContext operationContext = null;
		String asyncJobId = null;

		public ContextAwareExecutor(int numThreads) {
			// Core and maximum sizes are equal, and the queue is unbounded, so extra tasks wait
			// rather than being rejected.
			super(numThreads, numThreads, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
			// Captured on the constructing thread, so the executor must be built on the thread
			// whose context the tasks should inherit.
			operationContext = AdminOperationContextManager.getContext();
			if(AsyncJobsManager.isJobAsync()){
				asyncJobId = AsyncJobsManager.getAsyncJobId();
			}
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			if(asyncJobId != null){
				AsyncJobsManager.adoptThread(asyncJobId);
			}
			// The async job is adopted before the operation context is attached, on every task
			// run.
			AdminOperationContextManager.attachCurrentThreadToContext(operationContext);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			// Runs after every task, so a reused worker thread does not keep the previous task's
			// context.
			AdminOperationContextManager.detachCurrentThreadFromContext();
		}

	}
}
