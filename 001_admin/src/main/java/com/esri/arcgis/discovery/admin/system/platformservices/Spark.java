/*
 * Runs a local Spark master and worker as a compute platform service, driven by the JSON config
 * given to initialize, which must be called before any method that reads config. start takes a
 * static lock and checks which of the two Java processes is missing by searching process command
 * lines. It launches each missing one on a helper thread through the shell start script, master
 * before worker, and falls back to stop if any launch fails. stop kills the master and then the
 * worker, and uses an OS kill command for any process that survives. The static environment map is
 * shared by every launch and gets the decrypted secret just before each one.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Spark implements PlatformService {

    /**
     * Set once at class load in the static block, from the default log home, etc and stats
     * directories, so every instance and the static helpers write to the same admin log.
     */
    static final Logger log;
    static {
        log = LoggerFactory.getAdminLogger(
                     PathFinder.getDefaultLogHomeDir(),
                     PathFinder.getEtcDir(false),
                     PathFinder.getDefaultStatsDir()

        );
    }

    public static final String VERSION = "";
    public static final String MASTER = "";
    public static final String WORKER = "";
    public static final String NAME = "";

    /**
     * Passed to the master start script and appended to every host entry built by
     * createClusterURL.
     */
    public static final int SPARK_MASTER_PORT = 7077;
    public static final int SPARK_MASTER_WEB_UI_HTTP_PORT = 8080;
    public static final int SPARK_MASTER_WEB_UI_HTTPS_PORT = 8480;

    public static final String PROP_SSL = "ssl";


    public static final String PROP_MASTER = "";
    public static final String PROP_WORKER = "";

    public static final String PROP_CLUSTER_URL = "";

    public static final String PROP_ENABLE_WEB_UI = "";

    public static final String PROP_PRESERVE_SPARK_CONF = "";

    public static final String PROP_SECRET_KEY = "";

    public static final String PROP_VERSION = "";
    public static final String PROP_CORES = "";
    public static final String PROP_MEMORY = "";
    public static final String PROP_MINUTES_B4_RESTART = "";

    public static final int DEFAULT_SLEEP_TIME = 4;

    private JSONObject config;

    /**
     * Pause taken in start after each starter thread ends, before the next launch or the success
     * check, giving the launched process time to come up.
     */
    private static final int startupWaitMillis = 2000;

    /**
     * Derived once from the runtime directory; the bin, conf and work directories below are
     * absolute paths resolved under it.
     */
    private static final String sparkHome = PathFinder.getRuntimeDir(false).replaceFirst("", "").replaceFirst("", "");

    private static final String sparkBinDir = Paths.get(sparkHome, "", "").toAbsolutePath().toString();
    private static final String sparkConfDir = Paths.get(sparkHome, "").toAbsolutePath().toString();
    private static final String sparkWorkDir = Paths.get(sparkHome, "").toAbsolutePath().toString();

    /**
     * Stays null if the OS check in the static block throws; the error is only logged, so later
     * launches get a null script path.
     */
    private static String startScriptPath;

    /**
     * Mutable and shared by every launch: the conf and work directories are added at class load,
     * and each starter adds the secret. The starters never write at the same time because start
     * joins each thread before starting the next.
     */
    static Map<String, String> environment = new HashMap();
    static {
        environment.put("", sparkConfDir);
        environment.put("", sparkWorkDir);
        try {
            startScriptPath = OSUtil.isWindows()
                    ? sparkBinDir + File.separator + ""
                    : sparkBinDir + File.separator + "";
        } catch (Exception e) {
            log.debug("" + AGSIPUtil.getFQLocalHost());
            log.debug(e);
        }
    }

    /**
     * Assigned by the starter threads just before each launch and read back only to log the
     * command.
     */
    private ProcessBuilder masterProcessBuilder,
                           pendingProcessBuilder;

    /**
     * Static, so start calls on all instances are serialized; stop takes no lock of its own and
     * runs under this lock only when start calls it.
     */
    private static ReentrantLock lifecycleLock = new ReentrantLock();

    protected Spark() {
    }

    /**
     * Must come before getId, getProvider, toJSON or start, since each of these reads config.
     */
    @Override
    public void initialize(JSONObject config) {
        this.config = config;
    }

    @Override
    public String getId() {
        return config.getString("");
    }

    @Override
    public String getProvider() {
        return config.getString("");
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.COMPUTE_PLATFORM;
    }

    @Override
    public boolean supportsStart() {
        return true;
    }

    @Override
    public boolean supportsStop() {
        return true;
    }

    /**
     * Any failure to read or decrypt is thrown into the calling starter's run, which then reports
     * failure.
     */
    private String readSecretKey() {
        Cryptographer cryptographer = new Cryptographer();
        String encSectetKey = config.getJSONObject("").getString("");
        return cryptographer.decryptWithPrefix(encSectetKey);
    }

    private boolean isWebUiEnabled() {
        // Passed to SparkConfig together with the SSL flag before the master is launched.
        return config.getJSONObject("").optBoolean("");
    }

    private boolean isSslEnabled() {
        try {
            // Gives false when the nested properties object lacks the SSL key, without calling
            // optBoolean on it.
            return config.getJSONObject("").has("")
                    ? config.getJSONObject("").optBoolean("")
                    : false;

        } catch (IndexOutOfBoundsException ioobe) {
            throw ioobe;
        }
    }

    /**
     * Attempts to start the Spark master and worker processes that are not yet running.
     *
     * @return literal {@link com.esri.arcgis.discovery.admin.State#STARTED State.STARTED} if
     *         the missing processes were started successfully, otherwise
     *         {@link com.esri.arcgis.discovery.admin.State#STOPPED State.STOPPED}.
     *         If an error occurs while starting, everything is stopped.
     * @throws AdminException if stopping after a failed start fails.
     */
    @Override
    public State start() throws AdminException {
        // The unlock in finally runs on every path, including the early returns inside this try.
        try {//START LOCK
            lifecycleLock.lock();

            // Both processes alive: nothing is launched and nothing is stopped.
            if (status() == State.STARTED) {
                return State.STARTED;
            }
            log.debug("" + AGSIPUtil.getFQLocalHost());

            final SparkMasterStarter masterStarter = new SparkMasterStarter();
            // The worker starter gets 80% of total memory, rounded down, plus the core count. For
            // example, 10 GB gives floor(8.0) = 8.
            final SparkWorkerStarter workerStarter = new SparkWorkerStarter(
                    (long) Math.floor(
                            ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE) * 0.8),
                    ResourceUtilizationUtil.getNumberOfCores());
            /*
             * The Master is started before the Worker; each starter is awaited, then followed by
             * a wait so that further lifecycle operations can be performed.
             */
            if (!isWorkerRunning() && !isMasterRunning()) {
                masterStarter.start();
                masterStarter.join();
                Thread.sleep(startupWaitMillis);
                workerStarter.start();
                workerStarter.join();
                Thread.sleep(startupWaitMillis);
                if (masterStarter.isSuccess() && workerStarter.isSuccess()) {
                    return State.STARTED;
                }
            } else if (!isWorkerRunning()) {
                workerStarter.start();
                workerStarter.join();
                Thread.sleep(startupWaitMillis);
                if (workerStarter.isSuccess()) {
                    return State.STARTED;
                }
            } else if (!isMasterRunning()) {
                masterStarter.start();
                masterStarter.join();
                Thread.sleep(startupWaitMillis);
                if (masterStarter.isSuccess()) {
                    return State.STARTED;
                }
            }
            // Reached when a selected starter failed: stop tears down both processes, including
            // any that were already running before this call.
            stop();
        } catch (Exception e) {
            // Exceptions such as an interrupted sleep end here. If this stop throws
            // AdminException, it propagates after the lock is released.
            log.debug("" + AGSIPUtil.getFQLocalHost());
            log.debug(e);
            stop();
        } finally {
            lifecycleLock.unlock();
        }//END LOCK

        return State.STOPPED;

    }//END start

    /**
     * Stops the Spark master and worker processes.
     *
     * @return State always {@link com.esri.arcgis.discovery.admin.State#STOPPED State.STOPPED}.
     * @throws AdminException if a process can't be stopped.
     */
    @Override
    public State stop() throws AdminException {

        log.debug("" + AGSIPUtil.getFQLocalHost());
        try {
            // The finally makes sure the worker is still stopped when stopping the master throws.
            // If both throw, the worker's exception is the one that propagates.
            stopMaster();
        } finally {
            stopWorker();
        }
        return State.STOPPED;
    }

    /**
     * @return STARTED if both master and worker are running, STOPPED otherwise,
     *         UNKNOWN if the state can't be determined.
     * @throws AdminException
     */
    @Override
    public State status() throws AdminException {
        try {
            // STARTED only when both checks find a live process, otherwise STOPPED.
            return isMasterRunning() && isWorkerRunning() ? State.STARTED : State.STOPPED;
        } catch (Exception e) {
            //The end state can't be ensured.
            return State.UNKNOWN;
        }
    }

    private boolean isMasterRunning() {
        try {
            // Takes the first PID whose Java command line matches. An empty list throws
            // IndexOutOfBoundsException, which is caught, so any lookup failure reads as not
            // running.
            return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isWorkerRunning() {
        try {
            return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").get(0));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public JSONObject toJSON(Object... params) {
        return config;
    }

    /**
     * Writes the Spark config, makes sure the stored cluster URL names this host, and then runs
     * the start script with this host and the master port. waitForProcessExec blocks until the
     * script ends and captures its output for the log.
     */
    private class SparkMasterStarter extends Thread {

        private volatile boolean started = false;

        public boolean isSuccess() {
            return started;
        }

        @Override
        public void run() {
            try {
                SparkConfig.configSparkMaster(isWebUiEnabled(), isSslEnabled());

                ensureHostInClusterUrl(AGSIPUtil.getFQLocalHost());

                Spark.environment.put("", readSecretKey());
                masterProcessBuilder = ProcessUtil.generateShellProcessBuilder(
                        sparkBinDir,
                        startScriptPath,
                        new String[]{"", "", AGSIPUtil.getFQLocalHost(), "", Integer.toString(SPARK_MASTER_PORT)},
                        environment);
                log.debug(masterProcessBuilder.command().toString());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(masterProcessBuilder, out);
                String processOut = new String(out.toByteArray());
                log.debug(processOut);
                // Success here means only that no step threw an exception.
                started = true;
                return;
            } catch (Exception e) {
                log.debug(e);
            }

            started = false;
        }
    }

    /**
     * Launches the worker with the master address taken from the master service's config. The core
     * and memory limits come from the calculate methods, not from the values passed to this
     * constructor.
     */
    private class SparkWorkerStarter extends Thread {

        private volatile boolean started = false;

        public boolean isSuccess() {
            return started;
        }

        private long memoryGb;
        private int cores;

        SparkWorkerStarter(long memoryGb, int cores) {
            this.memoryGb = memoryGb;
            this.cores = cores;
        }

        @Override
        public void run() {
            try {
                // Puts the freshly decrypted secret into the shared map before building the
                // launch, so the worker gets the same value the master was given.
                Spark.environment.put("", readSecretKey());

                masterProcessBuilder = ProcessUtil.generateShellProcessBuilder(
                        sparkBinDir,
                        startScriptPath,
                        new String[]{
                            "",
                            getMasterAddress(),
                            "",
                            Integer.toString(calculateSparkMaxAllowedCores()),
                            "",
                            Integer.toString(calculateSparkMaxAllowedMemory())
                            + ""
                        },
                        environment);

                log.debug(masterProcessBuilder.command().toString());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(masterProcessBuilder, out);
                String processOut = new String(out.toByteArray());
                log.debug(processOut);

                started = true;
                return;

            } catch (Exception e) {
                log.debug(e);
            }

            started = false;
        }

    }

    public static int calculateSparkMaxAllowedMemory() {
        // The percentage comes from a system property. The arithmetic runs in long, so the
        // division truncates before Math.round. For example, 16 GB at 75% gives 1200/100 = 12, and
        // 1 GB at 50% gives 0, which is raised to 1.
        long totalMemoryGiga = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);

        try {
            int sparkMaxAllowedMemory = Math.round(
                    totalMemoryGiga * SiteManager.getInstance().getSystemManager().getProperties().getInt("") / 100);

            return sparkMaxAllowedMemory > 0 ? sparkMaxAllowedMemory : 1;

        } catch (Exception e) {
            log.debug(e);
        }
        // Used when the property can't be read. This path has no minimum of 1: 16 GB gives
        // 1280/100 = 12, but 1 GB gives 0.
        return Math.round(80 * totalMemoryGiga / 100);
    }

    public static int calculateSparkMaxAllowedCores() {
        long totalCores = ResourceUtilizationUtil.getNumberOfCores();

        try {
            // Same scheme applied to cores: 6 cores at 50% gives 300/100 = 3.
            int sparkMaxAllowedCores = Math.round(
                    totalCores * SiteManager.getInstance().getSystemManager().getProperties().getInt("") / 100);

            return sparkMaxAllowedCores > 0 ? sparkMaxAllowedCores : 1;

        } catch (Exception e) {
            log.debug(e);
        }
        // Fallback of 80% with truncation and no minimum of 1: 6 cores gives 480/100 = 4.
        return Math.round(80 * totalCores / 100);
    }

    private String getMasterAddress() throws AdminException {
        // Looks up the platform service named in this config in the config store and reads its
        // address from its nested object. A failed lookup throws AdminException, which fails the
        // worker start.
        String masterServiceName = config.getString("");
        JSONObject master = SiteManager.getInstance().getConfigStore().getPlatformService(masterServiceName).toJSON();
        return master
                .getJSONObject("")
                .getString("");
    }

    private void ensureHostInClusterUrl(String hostName) throws AdminException {

        JSONObject sparkMaster = SiteManager
                .getInstance()
                .getConfigStore().getPlatformService(config.getString(""))
                .toJSON();

        String clusterUrl = sparkMaster
                .getJSONObject("")
                .getString("");

        // The check is a plain substring test on the stored URL, so a match anywhere inside it
        // counts.
        if (clusterUrl.contains(hostName)) {
            return;
        }

        // Rebuilds the URL from every available server machine, not just this host. The result is
        // saved back by creating a new platform service from the edited JSON and putting it into
        // the config store.
        clusterUrl = createClusterURL();

        sparkMaster
                .getJSONObject("")
                .put("", clusterUrl);

        SiteManager
                .getInstance().getConfigStore()
                .putPlatformService(PlatformServiceFactory.getInstance().create(sparkMaster));
    }

    public static String createClusterURL() throws AdminException {
        Set<String> machineNames = SiteManager
                .getInstance()
                .getServerMachineManager()
                .getAvailableServerMachines()
                .keySet();

        // Entries follow the iteration order of the machine-name key set. An empty set gives an
        // empty string.
        StringBuffer sparkMasterClusterUrl = new StringBuffer();
        for (String machineName : machineNames) {
            // separator between entries, prefix before the first one
            if (sparkMasterClusterUrl.length() > 0) {
                sparkMasterClusterUrl.append("");
            } else {
                sparkMasterClusterUrl
                        .append("");
            }
            sparkMasterClusterUrl
                    .append(machineName)
                    .append(':')
                    .append(SPARK_MASTER_PORT);
        }
        return sparkMasterClusterUrl.toString();
    }

    private void stopMaster() throws AdminException {
        try {
            List<Integer> masterPids = ProcessUtil.getJAVAProcessPIDUsingCommandLine("");
            // An empty PID list throws IndexOutOfBoundsException, which is ignored below because
            // there is nothing to stop.
            int masterPID = masterPids.get(0);

            ProcessUtil.kill(masterPID, null, PathFinder.getPathToPkillExe());

            // If the first kill left the process alive, killProcess runs the platform's kill
            // command against the same PID.
            if (isMasterRunning()) {
                killProcess(masterPID, "");
            }
        } catch (IndexOutOfBoundsException e) {
            //ignore
        } catch (Exception e) {
            log.debug("" + AGSIPUtil.getFQLocalHost());
            // Every other failure is logged and rethrown as AdminException, which stop passes on
            // to its caller.
            throw new AdminException("" + e);
        }
    }

    private void stopWorker() throws AdminException {
        try {

            List<Integer> workerPids = ProcessUtil.getJAVAProcessPIDUsingCommandLine("");
            // Same steps as stopMaster, applied to the first matching worker PID.
            int workerPID = workerPids.get(0);

            ProcessUtil.kill(workerPID, null, PathFinder.getPathToPkillExe());

            if (isWorkerRunning()) {
                killProcess(workerPID, "");
            }
        } catch (IndexOutOfBoundsException e) {
            //ignore
        } catch (Exception e) {
            log.debug("" + AGSIPUtil.getFQLocalHost());
            throw new AdminException("" + e);
        }
    }

    /**
     * The logic knows nothing about the objects that it tries to stop. Therefore if the kill fails, it throws no exception but returns "false".
     *
     * @param toKill The process PID value.
     * @param processDesc Name of the process, used in log messages.
     * @return boolean
     */
    protected static boolean killProcess(int toKill, final String processDesc) {
        
        // The command text is chosen per OS, with the PID appended to it.
        String cmd = "" + toKill;
        boolean isWindows = OSUtil.isWindows();
        if (!isWindows) {
            cmd = "" + toKill;
        }
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // Standard output is read fully before waitFor, so the child can't block on a full
            // pipe.
            while ((line = in.readLine()) != null) {
                sb.append(line);
                
            }
            final String closeMsg = sb.toString().trim();
            proc.waitFor();
            final int exitVal = proc.exitValue();
            proc.destroy();
            // On Windows, failure is detected from the text of the command's output and not from
            // its exit code.
            if (isWindows && closeMsg.contains("")) {
                log.debug("" + processDesc
                        + "" + AGSIPUtil.getFQLocalHost());
                log.debug(closeMsg);
                return false;
            }
            
            // On other systems, failure is detected from a non-zero exit code.
            if (!isWindows && exitVal != 0) {
                log.debug("" + processDesc + ""
                        + AGSIPUtil.getFQLocalHost());
                log.debug(closeMsg);
                
                return false;
            }
            
            return true;
        } catch (Exception processNotRunning) {
            // Errors from running the command are logged and reported as false rather than thrown.
            log.debug("" + processDesc + 
                      "" + AGSIPUtil.getFQLocalHost());
            return false;
            
        }
    }
    
}
