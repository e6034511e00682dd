/*
 * Runs every GPServerHelper call on one dedicated daemon worker thread. Each public method wraps
 * its arguments in a Callable task, submits it to a single-thread executor and blocks on get(), so
 * calls behave synchronously and tasks run one at a time in submission order. The worker thread
 * comes from DaemonThreadFactory as a DaemonServerThread. Before it runs the executor loop, that
 * thread initializes the engine for server use and stores its own GPServerHelper in helperHolder.
 * Each task reads the helper back from that thread-local, so the helper is only ever touched from
 * the worker thread. Exceptions thrown inside a task reach the caller wrapped in an
 * ExecutionException from get().
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.server.GPServerHelper;
import com.esri.arcgis.system.EngineInitializer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GPServerHelperWrapper
{
	private static final String labelText = "".intern();
	// All helper calls run on a single worker thread that owns its own GPServerHelper
	private ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	
	public GPServerHelperWrapper()
	{
	}

	public void cleanup()
	{
		// Interrupts the task that is running and discards queued tasks. Any later submit from the
		// other methods is rejected with RejectedExecutionException.
		executor.shutdownNow();
	}

	public void initialize(final String fullyQualifiedServiceName, final String jobRegistryDir, final String jobsDir) throws Exception
	{
		// Directory mode: a non-null jobsDir makes InitJobTask call initJobDir.
		executor.submit(new InitJobTask(fullyQualifiedServiceName, jobRegistryDir, jobsDir)).get();
	}
	
	public void initialize(final String fullyQualifiedServiceName, final String jobTableName) throws Exception
	{
		// The table name is passed as the task's jdbcConnString, which leaves jobsDir null and
		// selects the initJobStore branch.
		executor.submit(new InitJobTask(fullyQualifiedServiceName, jobTableName)).get();
	}

	public String getRequestMessageType(final String request) throws Exception
	{
		return executor.submit(new GetRequestMessageTypeTask(request)).get();
	}
	
	public String getRequestMessageType(final byte[] request) throws Exception
	{
		return executor.submit(new GetRequestMessageTypeTask(request)).get();
	}
	
	public String getJobIDFromResponse(final String response) throws Exception
	{
		return executor.submit(new GetJobIdFromResponseTask(response)).get();
	}
	
	public String getJobIDFromResponse(final byte[] response) throws Exception
	{
		return executor.submit(new GetJobIdFromResponseTask(response)).get();
	}
	
	public void writeJobResult(final String jobID, final String responseMessage) throws Exception
	{
		executor.submit(new WriteJobResultTask(jobID, responseMessage)).get();
	}

	public void writeJobResult(final String jobID, final byte[] responseMessage) throws Exception
	{
		executor.submit(new WriteJobResultTask(jobID, responseMessage)).get();
	}

	public void writeJobResult(final String jobID, final String responseMessageProperties, final byte[] responseMessage) throws Exception
	{
		executor.submit(new WriteJobResultTask(jobID, responseMessageProperties, responseMessage)).get();
	}
	
	public String getStringJobDefinition(final String jobID) throws Exception
	{
		return executor.submit(new GetStringJobDefinitionTask(jobID)).get();
	}

	public byte[] getBinaryJobDefinition(final String jobID) throws Exception
	{
        return executor.submit(new GetBinaryJobDefinitionTask(jobID)).get();
	}

	public void getRestJobDefinition(final String jobID,
			final String[] resourceName, final String[] operationName,
			final String[] operationInput, final String[] outputFormat,
			final String[] requestProperties) throws Exception {
		
		executor.submit(
				new GetRestJobDefinitionTask(jobID, resourceName, operationName, operationInput, outputFormat, requestProperties))
				.get();
    }

	public void writeJobStatusAndMessage(final String jobID, final String fullyQualifiedServiceName, final int jobStatus, final String jobMessage) throws Exception
	{
		executor.submit(new WriteJobStatusTask(jobID, jobStatus, jobMessage)).get();
	}
	
	public int getJobStatus(final String jobID) throws Exception
	{
		// Unboxes the Integer returned by GetJobStatusTask; a null result would throw
		// NullPointerException here.
		return (int) executor.submit(new GetJobStatusTask(jobID)).get();
	}
	
	/**
	 * Filled only by DaemonServerThread.run on the worker thread. Because it is inheritable,
	 * threads started from the worker would also see the same helper.
	 */
	private static final ThreadLocal<GPServerHelper> helperHolder = new InheritableThreadLocal<GPServerHelper>();
	
	/**
	 * Worker thread for the executor. Its Runnable target is the executor's worker loop, so setup
	 * done before super.run() is in place for every task that thread executes.
	 */
	private class DaemonServerThread extends Thread
	{
		public DaemonServerThread(Runnable target) {
			super(target);
			setDaemon(true);
		}

		@Override
		public void run()
		{
			try {
				// The engine must be initialized on this thread before a GPServerHelper can be
				// constructed. A failure here, or anywhere in the loop, is rethrown as a
				// RuntimeException and ends the thread.
				EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
				GPServerHelper helper = new GPServerHelper();
				helperHolder.set(helper);
				// Runs the executor's worker loop, which takes and runs the submitted tasks on
				// this thread.
				super.run();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Threads are marked daemon, so a worker that was never shut down by cleanup does not keep the
	 * JVM alive.
	 */
	private class DaemonThreadFactory implements ThreadFactory
	{
		private static final String threadName = "".intern();
		
		public DaemonThreadFactory() {
			
		}

		@Override
		public Thread newThread(Runnable r)
		{
			Thread th = new DaemonServerThread(r);
			th.setName(threadName);
			th.setDaemon(true);
			return th;
		}
	}
	
	/**
	 * The job store works in one of two modes, and the constructor used decides which one. The
	 * directory constructor sets jobsDir, and call then uses initJobDir with storeTypeNames[1].
	 * The connection-string constructor leaves jobsDir null, and call then uses initJobStore with
	 * the lower-cased service name and storeTypeNames[0]. All arguments are null-checked when the
	 * task is created, on the caller's thread.
	 */
	private class InitJobTask implements Callable<Void>
	{
		private String jobRegistryDir = null;
		private String jobsDir = null;
		private String fullyQualifiedServiceName = null;
		private String jdbcConnString = null;
		private static final String[] storeTypeNames = {"".intern(), "".intern()};
		
		public InitJobTask(final String fullyQualifiedServiceName, final String jobRegistryDir, final String jobsDir) {
			Args.checkForNull(jobRegistryDir);
			Args.checkForNull(jobsDir);
			Args.checkForNull(fullyQualifiedServiceName);
			this.jobRegistryDir = jobRegistryDir;
			this.jobsDir = jobsDir;
			this.fullyQualifiedServiceName = fullyQualifiedServiceName;
		}

		public InitJobTask(final String fullyQualifiedServiceName, final String jdbcConnString) {
			Args.checkForNull(fullyQualifiedServiceName);
			Args.checkForNull(jdbcConnString);
			this.fullyQualifiedServiceName = fullyQualifiedServiceName;
			this.jdbcConnString = jdbcConnString;
		}

		@Override
		public Void call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			if (this.jobsDir != null)
			{
				helper.initJobDir(jobRegistryDir, jobsDir,
						fullyQualifiedServiceName, storeTypeNames[1]);
			} else {
				helper.initJobStore(jdbcConnString,
						fullyQualifiedServiceName.toLowerCase(),
						storeTypeNames[0].toLowerCase());
			}		
			
			return null;
		}
	}
	
	/**
	 * The constructors do not null-check, so a null request gets through to call, which then
	 * throws an Exception carrying the REQUEST_CANNOT_BE_NULL message. A non-null string takes
	 * precedence over bytes.
	 */
	private class GetRequestMessageTypeTask implements Callable<String>
	{
		private String stringRequest = null;
		private byte[] binaryRequest = null;
		
		public GetRequestMessageTypeTask(final String request) {
			stringRequest = request;
		}
		
		public GetRequestMessageTypeTask(final byte[] request) {
			binaryRequest = request;
		}

		@Override
		public String call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			if (stringRequest != null)
				return helper.getStringRequestMessageType(stringRequest);
			else if (binaryRequest != null)
				return helper.getBinaryRequestMessageType(binaryRequest);
			else
				throw new Exception(AgsadminLogCode.REQUEST_CANNOT_BE_NULL.message());
		}	
	}
	
	/**
	 * Both constructors reject null, so exactly one field is set. That is why call can fall
	 * through to the binary variant whenever the string field is null.
	 */
	private class GetJobIdFromResponseTask implements Callable<String>
	{
		private String stringResponse = null;
		private byte[] binaryResponse = null;
		
		public GetJobIdFromResponseTask(final String response) {
			Args.checkForNull(response);
			stringResponse = response;
		}
		
		public GetJobIdFromResponseTask(final byte[] response) {
			Args.checkForNull(response);
			binaryResponse = response;
		}

		@Override
		public String call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			if (stringResponse != null)
				return helper.getJobIDFromStringResponse(stringResponse);
			else
				return helper.getJobIDFromBinaryResponse(binaryResponse);
		}	
	}
	
	/**
	 * The three flags record which constructor built the task. Exactly one is true, so call
	 * performs one write only. The REST form reuses stringResult to hold the response properties
	 * next to the binary body. The message arguments themselves are not null-checked.
	 */
	private class WriteJobResultTask implements Callable<Void>
	{
		private String stringResult = null;
		private byte[] binaryResult = null;
		private String jobID = null;
		private boolean isStringResult = false;
		private boolean isRestResult = false;
		private boolean isBinaryResult = false;
		
		public WriteJobResultTask(final String jobID, final String responseMessage)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
			this.stringResult = responseMessage;
			this.isStringResult = true;
		}
		
		public WriteJobResultTask(final String jobID, final byte[] responseMessage)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
			this.binaryResult = responseMessage;
			this.isBinaryResult = true;
		}
		
		public WriteJobResultTask(final String jobID, final String responseMessageProperties, final byte[] responseMessage)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
			this.stringResult = responseMessageProperties;
			this.binaryResult = responseMessage;
			this.isRestResult = true;
		}
		
		@Override
		public Void call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			
			// Independent ifs rather than else-if; correctness relies on only one flag being set.
			if (isStringResult)
				helper.writeStringJobResult(jobID, stringResult);
			if (isBinaryResult)
				helper.writeBinaryJobResult(jobID, binaryResult);
			if (isRestResult)
				helper.writeRESTJobResult(jobID, stringResult, binaryResult);
						
			return null;
		}
	}
	
	private class GetStringJobDefinitionTask implements Callable<String>
	{
		private String jobID = null;
		
		public GetStringJobDefinitionTask(final String jobID)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
		}
		
		@Override
		public String call() throws Exception
		{
            GPServerHelper helper = helperHolder.get();
            return helper.getStringJobDefinition(jobID);
		}
	}
	
	private class GetBinaryJobDefinitionTask implements Callable<byte[]>
	{
		private String jobID = null;

		public GetBinaryJobDefinitionTask(final String jobID)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
		}

		@Override
		public byte[] call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			return helper.getBinaryJobDefinition(jobID);
		}
	}
	
	/**
	 * The arrays are handed to the helper as they are, and nothing is returned. Any result can
	 * therefore reach the caller only through the contents of these arrays.
	 */
	private class GetRestJobDefinitionTask implements Callable<Void>
	{
		private String jobID = null;
		private String[] resourceName = null;
		private String[] operationName = null;
		private String[] operationInput = null;
		private String[] outputFormat = null;
		private String[] requestProperties = null;
		
		public GetRestJobDefinitionTask(final String jobID,
				final String[] resourceName, final String[] operationName,
				final String[] operationInput, final String[] outputFormat,
				final String[] requestProperties)
		{
			Args.checkForNull(jobID);
			this.jobID = jobID;
			this.resourceName = resourceName;
			this.operationName = operationName;
			this.operationInput = operationInput;
			this.outputFormat = outputFormat;
			this.requestProperties = requestProperties;
		}
		
		@Override
		public Void call() throws Exception
		{
            GPServerHelper helper = helperHolder.get();
            helper.getRESTJobDefinition(jobID, resourceName, operationName,
					operationInput, outputFormat, requestProperties);

			return null;
		}
	}
	/**
	 * Passes the status and message unchanged to writeJobStatusAndMessage. The status field's
	 * initial value is always overwritten by the constructor.
	 */
	private class WriteJobStatusTask implements Callable<Void>
	{
		private int status = 4;
		private String message = null;
		private String jobId = null;
		
		public WriteJobStatusTask(final String jobID, final int status, final String message) 
		{
			Args.checkForNull(jobID);
			this.jobId = jobID;
			this.status = status;
			this.message = message;
		}
		
		@Override
		public Void call() throws Exception
		{
            GPServerHelper helper = helperHolder.get();
            helper.writeJobStatusAndMessage(jobId, status, message);
			
			return null;
		}
	}

	/**
	 * Runs getJobStatus on the worker thread; the returned int is boxed to match
	 * Callable<Integer>.
	 */
	private class GetJobStatusTask implements Callable<Integer>
	{
		private String jobId = null;
		
		public GetJobStatusTask(final String jobID) 
		{
			Args.checkForNull(jobID);
			this.jobId = jobID;
		}
		
		@Override
		public Integer call() throws Exception
		{
            GPServerHelper helper = helperHolder.get();
            return helper.getJobStatus(jobId);
		}
	}
}
