/*
 * Runs queued jobs for one service on background threads. Construction calls init, which builds
 * the service names and starts an initializer thread; that thread looks up the service, picks a
 * cloud or directory job store, prepares the helper, then starts one scanner thread and up to
 * maxInstances executor threads. The scanner moves jobs into pendingJobs while availableCapacity
 * is positive. Executors take jobs from that queue, check each job's status, build an execute
 * request and send it through AppServer, recording status 5 on failure. All threads share the
 * stopped flag, the queue and the capacity counter, and shutdown ends them through the stopped
 * flag.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.GPJobUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.gp.CloudJobScanner;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GPJobExecutorSingleton
{
	private static final boolean debugEnabled = false;
	/**
	 * Milliseconds between scanner passes and between initialization retries when the service
	 * configuration is not found.
	 */
	public static final long CAPACITY_CHECK_INTERVAL = 1000L;
	public static final String SERVICE_TYPE = "";
	public static final String SUBMITTED_FOLDER = "";
	
	/**
	 * A null folder is used for the root folder, because init turns an empty name into null.
	 */
	private String folderName = null;
	private String serviceName = null;
	private String serviceTypeName = null;
	private String fqServiceName = null;
	private String serviceLookupName = null;
	private JSONObject cloudJobConfig = null;
	private Logger logger = LoggerFactory.getServerLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private GPServerHelperWrapper helper = new GPServerHelperWrapper();
	private AdminClient adminClient = null;
	
	public static String executeJobSoapRequest;
	public static String BEAN_NOT_FOUND_MSG;
	public static String INVALID_RESPONSE_SERVER;
	public static String UNKNOWN_CONTAINER_EXCEPTION;
	public static String CONNECTION_RESET_MSG;

	private ArrayList<ExecutorThread> executorThreads = new ArrayList<ExecutorThread>();
	/**
	 * Filled by the scanner and drained by the executors, so its size is held near the number of
	 * free executor slots.
	 */
	private LinkedBlockingQueue<Job> pendingJobs = new LinkedBlockingQueue<Job>();
	/**
	 * Volatile so that each thread sees shutdown at its next loop check without locking.
	 */
	private volatile boolean stopped = false;
	private int maxInstances = 2;
	
	private String jobDirectory = null;
	private ScannerThread scannerThread = null;
	/**
	 * Number of free executor slots. It stays zero until initializeAndStart sets it to
	 * maxInstances, so the scanner skips its passes until then; each executor decrements it while
	 * running a job and gives it back in its finally block.
	 */
	private AtomicInteger availableCapacity = new AtomicInteger();
	private AtomicBoolean initialized = new AtomicBoolean(false);
	private volatile long retryDelay = CAPACITY_CHECK_INTERVAL;

	/**
	 * Filled once in the static block below and then read only by fixed index.
	 */
	private static final String[] messageTable;
	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] table = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			table[n] = decode(encoded[n], 22, 17, 87, 89, 76);
		}
		messageTable = table;
		executeJobSoapRequest = decode("", 22, 17, 87, 89, 76);
		BEAN_NOT_FOUND_MSG = decode("", 22, 17, 87, 89, 76);
		INVALID_RESPONSE_SERVER = decode("", 22, 17, 87, 89, 76);
		UNKNOWN_CONTAINER_EXCEPTION = decode("", 22, 17, 87, 89, 76);
		CONNECTION_RESET_MSG = decode("", 22, 17, 87, 89, 76);
	}
	
	// Stays zero unless set elsewhere; a non-zero value changes several loop exits
	public static int stateFlag;

	/* XORs each character with one of five key values, chosen by its position */
	private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
			case 0:
				key = k0;
				break;
			case 1:
				key = k1;
				break;
			case 2:
				key = k2;
				break;
			case 3:
				key = k3;
				break;
			default:
				key = k4;
				break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Initialization starts here, so a new instance has its threads running or starting before the
	 * constructor returns.
	 */
	public GPJobExecutorSingleton(String folderName, String serviceName) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceTypeName = messageTable[17];
		init();
	}

	/**
	 * Any failure while building the names is rethrown unchecked, so the constructor fails and no
	 * initializer thread is started.
	 */
	public void init() {
		try {
			if (folderName == null || folderName.equals("")) {
				folderName = null;
			}
			fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(
					folderName, serviceName, null);
			logger.debug(messageTable[14] + fqServiceName + messageTable[16]);

			serviceLookupName = ServiceNameBuilder.getServiceLookupName(folderName, serviceName, messageTable[15]);
			InitializerThread initT = new InitializerThread();
			initT.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Threads are not interrupted, so an executor may wait up to ten seconds in its poll before it
	 * sees the flag.
	 */
	public void shutdown() {		
		stopped = true;
		helper.cleanup();
	}

	/**
	 * Synchronized, together with the initialized check, so that a repeated call does not start a
	 * second set of threads. A missing service throws FileNotFoundException, which the initializer
	 * thread treats as retryable.
	 */
	private synchronized void initializeAndStart() throws Exception {
		// Read once per call; a non-zero value keeps cloud setup from being treated as complete
		// and limits the loop below to one executor.
		int t = GPJobExecutorSingleton.stateFlag;
		if (initialized.get()) {
			return;
		}		

		adminClient = new AdminClient();

		Service service = adminClient.getService(folderName, serviceName, messageTable[4]);
		if (service == null) {
			throw new FileNotFoundException(
					AgsadminLogCode.SERVICE_CFG_NOT_FOUND
							.params(fqServiceName).message());
		}
		String jobDir = service.getServiceProperty(messageTable[1]);
		boolean cloudStore = JobStoreUtil.isCloudJobDirectory(jobDir);
		// When the cloud configuration cannot be produced, cloudStore becomes false and the
		// directory setup below runs instead.
		if (cloudStore) {
			cloudJobConfig = GPJobUtil.processCloudStoreJobDir(jobDir,
					service, logger);
			if (cloudJobConfig != null) {
				helper.initialize(this.fqServiceName, cloudJobConfig.toString());
				logger.debug(messageTable[9] + fqServiceName + messageTable[11] + jobDir + messageTable[2]);
				cloudStore = (t == 0);
			}
		}
		if (!cloudStore) {
			logger.debug(messageTable[10] + fqServiceName + messageTable[5] + jobDir + messageTable[7]);
			ServerDirectory[] svrDir = adminClient
					.getAllDirectories(ServerDirectoryType.JOBREGISTRY);
			// With no job registry directory the plain Exception ends the initializer thread, so
			// no scanner or executors start.
			if (svrDir.length == 0) {
				throw new Exception(
						AgsadminLogCode.SERVER_DIR_NOT_CONFIGURED.params(
								ServerDirectoryType.JOBREGISTRY,
								messageTable[3]).message());
			}
			
			// Only the first registry directory is used, even when several are configured.
			final String jrf = svrDir[0].getDirectoryPath() + File.separator + messageTable[6];
			logger.debug(messageTable[13] + jrf + messageTable[8]);
			helper.initialize(fqServiceName, jrf, jobDir);				
			// Set only in directory mode; the scanner uses a null jobDirectory to choose the cloud
			// scanner instead.
			jobDirectory = jobDir + File.separator
					+ fqServiceName.toLowerCase() + messageTable[0];
		}

		logger.debug(messageTable[12]);

		maxInstances = service.getMaxInstancesPerNode();
		scannerThread = new ScannerThread();
		scannerThread.start();

		logger.log(Level.DEBUG,
				AgsadminLogCode.EXECUTOR_CAPACITY_SET.params(maxInstances),
				new String[] {});
		availableCapacity.set(maxInstances);
		// One executor per allowed instance; for example, maxInstances 3 starts three threads,
		// matching the capacity set just above.
		for (int i = 1; i <= maxInstances; ++i) {
			ExecutorThread executor = new ExecutorThread();
			executorThreads.add(executor);
			executor.start();
			if (t != 0) break;
		}
	}

	private Request buildExecuteRequest(String jobID,
			JSONObject executeInfo) throws Exception {
		// An absent info object, or one without the target key, falls back to SERVER_OBJECT. An
		// unknown target name makes valueOf throw, and the executor then marks the job as status
		// 5.
		final RequestTarget target = executeInfo == null ? RequestTarget.SERVER_OBJECT
				: executeInfo.has(messageTable[28]) ? RequestTarget
						.valueOf(executeInfo.getString(messageTable[23]))
						: RequestTarget.SERVER_OBJECT;
		ExecuteJobRequest executeReq = new ExecuteJobRequest(target);
		if (executeInfo != null) {
			if (executeInfo.has(messageTable[18])) {
				executeReq.setEnvProperty(messageTable[21], executeInfo.getString(messageTable[26]));
			}
			if (executeInfo.has(messageTable[20])) {
				executeReq.setEnvProperty(messageTable[27], executeInfo.getString(messageTable[22]));
			}
			if (executeInfo.has(messageTable[19])) {
				final SecurityCredential sc = new SecurityCredential();
				sc.setUsername(executeInfo.getString(messageTable[29]));
				sc.setRoles(executeInfo.getString(messageTable[25]));
				executeReq.setSecurityCredential(sc);
			}
		}
		// The job ID is placed into the shared SOAP template by text replacement, so the template
		// itself stays unchanged for later jobs.
		executeReq.setSoapRequest(executeJobSoapRequest.replace(messageTable[24], jobID));
		executeReq.setJobID(jobID);
		return executeReq;

	}

	/**
	 * A reset connection is rethrown at once. A missing bean or any other remote failure is
	 * retried every five seconds until stopped, and any other exception is rethrown. After
	 * shutdown the method returns null.
	 */
	private Response sendRequest(Request executeReq, final String serviceLookupName) throws Exception {
		while (!stopped) {
			try {
				final Response executeResp = AppServer.getInstance().handleRequestNoWait(folderName,
						this.serviceName, serviceTypeName, executeReq);
				logger.debug(executeResp.toString());
				return executeResp;
			} catch (Exception re) {
				logger.debug(messageTable[30] + fqServiceName + "");
				if (ExceptionUtil.contains(re, RemoteException.class) && ExceptionUtil.containsMessage(re, CONNECTION_RESET_MSG)) {
					throw re;
				} else if (ExceptionUtil.containsMessage(re, BEAN_NOT_FOUND_MSG)
						|| ExceptionUtil.contains(re,RemoteException.class)) {					
					logger.debug(messageTable[31] + fqServiceName + "" + re.getMessage());
					Thread.sleep(5000);
					if (GPJobExecutorSingleton.stateFlag == 0) continue;
				}
				throw re;
			}
		}
		return null;
	}

	/**
	 * Failures are logged and not rethrown, so a status write that fails does not end the executor
	 * loop.
	 */
	private void updateJobStatus(final String jobID, final String fqServiceName, final int status, final String statusMsg) {
		try {
			helper.writeJobStatusAndMessage(jobID, fqServiceName, status, statusMsg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.JOB_UPDATE_FAILED.params(fqServiceName, jobID), e);
		}
	}

	
	/**
	 * Retries every CAPACITY_CHECK_INTERVAL while the service configuration is missing and stops
	 * when interrupted. Any other failure ends the thread with a RuntimeException, and the
	 * executor is then left without working threads.
	 */
	public class InitializerThread extends Thread {
		private static final  String  threadName;
		static {
			threadName = decode("", 114, 104, 99, 125, 46);
		}
		public InitializerThread() {
			setDaemon(true);
			setName(threadName);			
		}
		
		@Override
		public void run() {
			while (!initialized.get()) {
				try {
					initializeAndStart();
					initialized.set(true);
				} catch (FileNotFoundException e) {
					try {
						Thread.sleep(CAPACITY_CHECK_INTERVAL);
					} catch (InterruptedException ie) {
						break;
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}			
		}
	}
	/**
	 * Uses the directory scanner when a job directory was set up, and otherwise the cloud scanner.
	 * Each pass waits, skips when there is no capacity, no store, or no job folder, then calls the
	 * scanner repeatedly until it returns false.
	 */
	public class ScannerThread extends Thread {
		public ScannerThread() {
			setDaemon(true);
			setName(messages[0]);
		}		
		
		@Override
		public void run() {
		      int t = GPJobExecutorSingleton.stateFlag;
			logger.debug(AgsadminLogCode.STARTING_SCANNER_THREAD.message());
			File jobFile = null;
			if (jobDirectory != null) {
				jobFile = new File(jobDirectory + File.separator
						+ messages[1]);
			}
			Job.IJobScanner scanner = null;
			if (jobFile != null) {
				scanner = new DirJobScanner(jobFile);
			} else if (cloudJobConfig != null) {
				scanner = new CloudJobScanner(fqServiceName,
						cloudJobConfig, logger);
			}
			while (!stopped) {
				try {
					Thread.sleep(CAPACITY_CHECK_INTERVAL);
					if ((availableCapacity.get() <= 0) && (t == 0)) {
						continue;
					}
					if ((jobDirectory == null) && (cloudJobConfig == null) && (t == 0)) {
						continue;
					}

					if (jobDirectory != null) {
						if ((!jobDirectory.isEmpty()) && (!jobFile.exists()) && (t == 0)) {
							continue;
						}
					}
					while (scanner
							.pluckJobsAndPutIntoExecutorQueue(pendingJobs,
									availableCapacity));
				} catch (InterruptedException e) {
					logger.log(Level.DEBUG, AgsadminLogCode.STOPPING_SCANNER
							.params(fqServiceName),
							new String[] { e.getLocalizedMessage() });
					break;
				} catch (Exception e) {
					// Other scan failures are only logged, so a bad pass does not stop later
					// passes.
					logger.debug(messages[2]
							+ e.getLocalizedMessage());
					if (t != 0) break;
				}
			}							
		}

		private static final  String[]  messages;
		static {
		      messages = new String[] {
		    		  decode("", 118, 95, 22, 79, 84),
		    		  decode("", 118, 95, 22, 79, 84),
		    		  decode("", 118, 95, 22, 79, 84) };
		}
	}
	/**
	 * Polls with a ten-second timeout so that the stopped flag is checked again even when no jobs
	 * arrive.
	 */
	public class ExecutorThread extends Thread {
		private static final  String threadName;
		static {
			threadName = decode("", 79, 126, 6, 5, 121);
		}
		public ExecutorThread() {
			setDaemon(true);
			setName(threadName);			
		}

		@Override
		public void run() {
		      int t = GPJobExecutorSingleton.stateFlag;
			while (!stopped) {
				boolean capacityUsed = false;
				String jobID = null;
				try {
					Job j = pendingJobs.poll(10, TimeUnit.SECONDS);
					if (j == null) {
						if (t == 0) continue;
					}
					// Set before the decrement, so the finally block gives back exactly the one
					// slot this job took, on every path out of the try.
					capacityUsed = true;
					availableCapacity.decrementAndGet();
					jobID = j.getJobID();
					logger.debug(AgsadminLogCode.GP_JOB_EXECUTING.params(jobID)
							.message());

					/* Jobs in any other state are not resubmitted */
					int jobStatus = helper.getJobStatus(jobID);
					// Only jobs whose stored status is 1 or 2 are sent again; with a zero
					// stateFlag other jobs are skipped and their slot is returned.
					if ((jobStatus != 1) && 
					    (jobStatus != 2))
					{
						if (t == 0) continue;
					}
					Request executeReq = null;
					executeReq = buildExecuteRequest(jobID, j.getRequestProperties());										
					
					try
					{
					  sendRequest(executeReq, serviceLookupName);
					}
					catch (Exception e)
					{
					  logger.debug(e.getMessage());
					  if (!ExceptionUtil.contains(e,AGSUsageTimeoutException.class))
					  {
						logger.log(Level.SEVERE, AgsadminLogCode.JOB_EXECUTION_FAILED
								.params(fqServiceName, jobID), new String[] {});
					  }
					  // The job is marked as status 5 with the exception text, whether or not the
					  // failure was a usage timeout; only the severe log entry is skipped for
					  // timeouts.
					  updateJobStatus(jobID, fqServiceName, 5, e.getMessage());				
					}
					
				} catch (InterruptedException e) {
					logger.debug(AgsadminLogCode.STOPPING_EXECUTOR.message()
							+ e.getLocalizedMessage());
					break;
				} catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
					if (jobID != null) {
						updateJobStatus(jobID, fqServiceName, 5, e.getMessage());
					}
				} finally {
					if (capacityUsed) {
						availableCapacity.incrementAndGet();
					}
				}
				if (t != 0) break;
			}			
		}
	}
}
