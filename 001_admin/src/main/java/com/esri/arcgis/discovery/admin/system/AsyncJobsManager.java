/*
 * Runs admin operations in the background and records their progress in a config store, keyed by a
 * random job id. submitOperation registers the job, captures the caller's operation context and
 * hands a reflective method call to a one-thread executor. That worker marks itself as a job
 * thread through thread-locals, writes status and timestamps, and on finish records CANCELLED or
 * COMPLETED. Code running inside the job reports steps, messages, results and cancellation through
 * the static helpers, which act on the current thread's job id. initialize must supply the store
 * first, because every call reads the static configStore.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Async job management.
 */
public class AsyncJobsManager implements ResourceManager {

  /**
   * Attribute names read by index: 7 is written with the method name at submit, 5 and 6 with the
   * total and the reset step count, and 4 is the marker searched for in error text.
   */
  private static final String[] attributeKeys = new String[]
                                                           {
          decode("", 112, 70, 37, 16, 46), decode("", 112, 70, 37, 16, 46),
          decode("", 112, 70, 37, 16, 46), decode("", 112, 70, 37, 16, 46),
          decode("", 112, 70, 37, 16, 46), decode("", 112, 70, 37, 16, 46),
          decode("", 112, 70, 37, 16, 46), decode("", 112, 70, 37, 16, 46)
                                                           };

  /**
   * Static and shared by the singleton and the static helpers; it is null until initialize runs,
   * so any earlier call throws NullPointerException.
   */
  private static ConfigStore configStore = null;

  public final static String JOB_ID = "jobid";
  public final static String STATUS = "status";
  public final static String TOTAL_STEPS = "totalsteps";
  public final static String CURRENT_STEP = "currentstep";
  public final static String STEP_INFO = "stepInfo";
  public final static String START_TIME = "starttime";
  public final static String END_TIME = "endtime";
  public final static String JOB_NAME = "name";
  public final static String RESULTS_AVAIALBLE = "resultsAvailable";
  public final static String ERRORS = "messages";
  public final static String REPORTS = "serviceStartupResults";
  public final static String OPERATION_RESPONSE = "operationResponse";

  private static Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Optional second store: while pushConfigStore has set it, incrementAsyncJobStepCount also
   * updates the step count here, without checking the async flag or the job status.
   */
  private static ConfigStore pushedConfigStore = null;

  /**
   * Holder idiom: the JVM creates the instance on the first getInstance call, and class
   * initialization makes that creation happen once even across threads.
   */
  private static class InstanceHolder {
    private final static AsyncJobsManager instance =
      new AsyncJobsManager();
  }

  public static AsyncJobsManager getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public void initialize(
    ConfigStore configStore,
    SiteManager siteManager)
    throws AdminException {
    Args.checkForNull(configStore);
    // Replacing the static store redirects every running job and static helper to the new store at
    // once.
    AsyncJobsManager.configStore = configStore;
  }

  @Override
  public void refresh(ConfigStore configStore)
    throws AdminException {}

  @Override
  public void cleanup() throws AdminException {}

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  /**
   * Submits an operation for async execution. 
   */
  public String submitOperation(
    final String opName,
    final Object targetObj, 
    final Method targetMeth, 
    final Object ... inputs) throws AdminException {

    // The job is registered before any attribute is put, so later puts for this id have an entry
    // to attach to.
    final String jobId = ""+ UUID.randomUUID();
    configStore.putAsyncJob(jobId);

    // The context is read on the submitting thread, since it is attached per thread; run
    // reattaches it on the worker before invoking the target.
    final AdminOperationContext ctx =
      AdminOperationContextManager.getContext();

    configStore.putAsyncJobAttr(jobId, attributeKeys[7], targetMeth.getName());

    // Each job gets its own one-thread pool, and shutdown right after execute lets the queued job
    // run to the end and then lets the thread exit.
    final ExecutorService executor = Executors.newFixedThreadPool(1);
    final Runnable job = new Runnable() {
      // Keys used by run: 1 gets the method name, 4 the start time, 3 the finish time on success,
      // 2 on failure, and 0 if neither assignment is reached.
      private final String[] jobKeys = new String[] {
          decode("", 58, 28, 122, 8, 73), decode("", 58, 28, 122, 8, 73),
          decode("", 58, 28, 122, 8, 73), decode("", 58, 28, 122, 8, 73),
          decode("", 58, 28, 122, 8, 73)
      };

      @Override
      public void run() {
        // set the async flag for this job thread
        asyncFlag.set(new Boolean(true));
        asyncJobId.set(jobId);

        // the attribute written on finish depends on how the job ended
        String finishKey = jobKeys[0];
        try {
          try {
            AdminOperationContextManager.attachCurrentThreadToContext(ctx);
            configStore.putAsyncJobName(jobId, opName);
            configStore.putAsyncJobStatus(
                          jobId, AsyncJobStatus.EXECUTING);
            configStore.putAsyncJobAttr(
              jobId, jobKeys[1], targetMeth.getName());
            configStore.putAsyncJobAttr(
              jobId, jobKeys[4], new java.util.Date()
            );
            // Anything the target throws arrives wrapped in InvocationTargetException, which is
            // why the catch unwraps getCause.
            targetMeth.invoke(targetObj, inputs);
            // cancelJob only sets CANCELLING, so a status still CANCELLING after the target
            // returns becomes CANCELLED; any other status is overwritten with COMPLETED.
            if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
              configStore.putAsyncJobStatus(
                          jobId, AsyncJobStatus.CANCELLED);
            } else {
              configStore.putAsyncJobStatus(
                          jobId, AsyncJobStatus.COMPLETED);
            }
            finishKey = jobKeys[3];
          } catch (Exception e) {
            try {
              // For example, a target throwing AdminException("bad input") yields an
              // InvocationTargetException whose cause message "bad input" is recorded; with no
              // message, toString is used instead.
              Throwable cause = (e.getCause() != null) ? e.getCause() : e;
              // This writes to the job only because asyncFlag and asyncJobId were set on this
              // thread at the start of run.
              writeAsyncJobError((cause.getMessage() != null) ? cause.getMessage() : cause.toString());
              if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
                configStore.putAsyncJobStatus(
                          jobId, AsyncJobStatus.CANCELLED);
              } else { 
                configStore.putAsyncJobStatus(
                          jobId, AsyncJobStatus.COMPLETED);
              }
            } catch (AdminException e2) {
              // A failure while recording the error is only logged, so the finish timestamp and
              // detachThread below still run.
              adminLogger.debug(e2.getMessage());
            }
            finishKey = jobKeys[2];
          }
        } finally {
          try {
            // The finish timestamp goes under the key chosen by how the try ended.
            configStore.putAsyncJobAttr(
              jobId, finishKey, new java.util.Date());
          } catch (AdminException e) {
            e.printStackTrace();
          }
          // Clears the thread-locals before the worker thread is released.
          detachThread();
        }
      }
    };

    executor.execute(job);
    executor.shutdown();
    return jobId;
  }

  public void pushConfigStore(ConfigStore configStore) {
    AsyncJobsManager.pushedConfigStore = configStore;
  }

  public void removeConfigStore() {
    AsyncJobsManager.pushedConfigStore = null;
  }

  /**
   * Resets all three thread-locals, ending job status for this thread; it should follow
   * adoptThread on any thread that is reused afterwards.
   */
  public static void detachThread() {
    asyncFlag.set(new Boolean(false));
    asyncJobId.set(null);
    currentJobStatus.set(null);
  }

  /**
   * Lets another thread write steps, messages and results into an existing job; it does not attach
   * an operation context.
   */
  public static void adoptThread(String jobId) {
        asyncFlag.set(new Boolean(true));
        asyncJobId.set(jobId);
  }

  /**
   * Only requests cancellation: the running code must poll isJobCancelled, and run later turns
   * CANCELLING into CANCELLED.
   */
  public void cancelJob(String jobId) throws AdminException {
    configStore.putAsyncJobStatus(
                        jobId, AsyncJobStatus.CANCELLING);
  }

  public String[] getAllAsyncJobs() throws AdminException {
    return configStore.getAllAsyncJobs();
  }

  public AsyncJobStatus getJobStatus(
    String jobId)
    throws AdminException {
    return configStore.getAsyncJobStatus(jobId);
  }

  /**
   * True once writeAsyncJobResult has stored a non-null result for this job.
   */
  public boolean isResultAvailable(
    String jobId)
    throws AdminException {
    try {
      Object result = configStore.getAsyncJobResult(jobId);
      return (result != null);
    } catch (AdminException e) {
      throw e;
    }
  }

  public String[] getJobMessages(
    String jobId)
    throws AdminException {
          return configStore.getAsyncJobMessages(jobId);
  }

  /**
   * Ignored outside a job thread; the text is shortened by extractErrorMessage before it is
   * stored.
   */
  public void writeAsyncJobError(String msg)
    throws AdminException {
    try {
      if (isJobAsync()) {
        configStore.putAsyncJobError(
          asyncJobId.get(), extractErrorMessage(msg));
      }
    } catch (AdminException e) {
      throw e;
    }
  }

  public String[] getJobErrors(
    String jobId)
    throws AdminException {
    return configStore.getAsyncJobErrors(jobId);
  }

  public Map<String, Object> getJobAttributes(String jobId) throws AdminException {
          return configStore.getAsyncJobAttrs(jobId);
  }

  public Object getJobAttribute(String jobId, String key) throws AdminException {
    return configStore.getAsyncJobAttr(jobId, key);
  }

  /**
   * initialValue supplies false, so threads that never set the flag get false here rather than a
   * null unboxing failure.
   */
  public static boolean isJobAsync() {
    return asyncFlag.get().booleanValue();
  }

  public static String getAsyncJobId() {
    return asyncJobId.get();
  }


  /**
   * Returns false outside a job; with throwException true, a CANCELLING job raises
   * AsyncJobCancelledException instead of returning true, so nested work can unwind.
   */
  public static boolean isJobCancelled(boolean throwException) throws AdminException, AsyncJobCancelledException {
    if (!isJobAsync()) {
      return false;
    }
    try {
      if (configStore.getAsyncJobStatus(asyncJobId.get()) == AsyncJobStatus.CANCELLING) {
        if (throwException) {
          throw new AsyncJobCancelledException();
        }
        return true;
      } else {
        return false;
      }
    } catch (AdminException e)  {
      throw e;
    }
  }

  /**
   * Only while EXECUTING: a call with total 4 stores 4 as the total and 0 as the current step.
   */
  public static void writeAsyncJobTotalStepCount(
    int total)
    throws AdminException {
    if (!isJobAsync()) {
      return;
    } else if (configStore.getAsyncJobStatus(asyncJobId.get()) != AsyncJobStatus.EXECUTING) {
      return;
    }

    try {
      configStore.putAsyncJobAttr(
        asyncJobId.get(), attributeKeys[5], total);
      configStore.putAsyncJobAttr(
        asyncJobId.get(), attributeKeys[6], 0);
    } catch (AdminException e) {
      throw e;
    }
  }

  /**
   * The stored step must be an Integer, since a null would fail when unboxed for step + 1; outside
   * EXECUTING the main store is left alone.
   */
  public static void incrementAsyncJobStepCount()
    throws AdminException {
    if (!isJobAsync()) {
      return;
    } else if (configStore.getAsyncJobStatus(asyncJobId.get()) == AsyncJobStatus.EXECUTING) {
      Integer step = (Integer) configStore.getAsyncJobAttr(
        asyncJobId.get(), attributeKeys[2]);
      configStore.putAsyncJobAttr(
        asyncJobId.get(), attributeKeys[0], step + 1);
    } 

    if (pushedConfigStore != null) {
      Integer step = (Integer) pushedConfigStore.getAsyncJobAttr(
        asyncJobId.get(), attributeKeys[3]);
      pushedConfigStore.putAsyncJobAttr(
        asyncJobId.get(), attributeKeys[1], step + 1);
    }
  }

  /**
   * Outside a job thread the message is dropped.
   */
  public static void writeAsyncJobMessage(
    String msg)
    throws AdminException {

    try {
      if (isJobAsync()) {
        configStore.putAsyncJobMessage(asyncJobId.get(), msg);
      }
    } catch (AdminException e) {
      throw e;
    }
  }

  /**
   * Outside a job thread the result is dropped; inside, it makes isResultAvailable return true.
   */
  public static void writeAsyncJobResult(
    Object result)
    throws AdminException {
    try {
      if (isJobAsync()) {
        configStore.putAsyncJobResult(asyncJobId.get(), result);
      }
    } catch (AdminException e) {
      throw e;
    }
  }

  public static String getAsyncJobName(String taskId) throws AdminException {
    return configStore.getAsyncJobName(taskId);
  }

  public static Object getAsyncJobResult(String taskId) throws AdminException {
    return configStore.getAsyncJobResult(taskId);
  }

  /**
   * Job code can set its own status, but run overwrites it with CANCELLED or COMPLETED once the
   * target ends.
   */
  public static void setAsyncJobStatus(AsyncJobStatus status)
    throws AdminException {
    try {
      if (isJobAsync()) {
        configStore.putAsyncJobStatus(
          asyncJobId.get(), status);
      }
    } catch (AdminException e) {
      throw e;
    }
  }

  /**
   * Keeps the trimmed text that starts five characters past the last marker occurrence; a marker
   * at index 10 keeps text from index 15. Without the marker, msg is returned unchanged.
   */
  private static String extractErrorMessage(String msg) {
    StringBuilder sb = new StringBuilder(msg);
    int i = sb.lastIndexOf(attributeKeys[4]);
    if (i != -1) {
      return sb.substring(i+5).trim();
    } else {
      return msg;
    }
  }

  // Decodes an obfuscated string literal by XOR-ing each char with a rotating five-value key.
  private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with the character index: characters 0, 5 and 10 use k0, character 6 uses
      // k1. Interning gives equal results a single shared instance.
      switch (i % 5) {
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
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Per-thread marker that every static helper checks before writing to a job; it is set by run
   * and adoptThread and cleared by detachThread.
   */
  static ThreadLocal<Boolean> asyncFlag = new ThreadLocal<Boolean>() {
      @Override
      protected Boolean initialValue() {
        return new Boolean(false);
      }
    };

  /**
   * Holds the current thread's job id, or null outside a job; helpers pass it to the store as the
   * job key.
   */
  static ThreadLocal<String> asyncJobId = new ThreadLocal<String>() { 
        @Override
        protected String initialValue() {
          return null;
        }
      };

  static ThreadLocal<AsyncJobStatus> currentJobStatus = new ThreadLocal<AsyncJobStatus>() { 
        @Override
        protected AsyncJobStatus initialValue() {
          return null;
        }
      };

}
