/*
 * Manages a message-bus platform service on the local machine by running external shell scripts
 * with a prepared environment map. A static initializer resolves directory paths, script paths and
 * environment entries once per class load, and every script run goes through ProcessUtil with that
 * shared environment, most of them logging the captured output. start() serializes on a class-wide
 * lock, optionally rewrites configuration paths, clears state directories, bootstraps the service,
 * checks its status, then runs a fixed sequence of network, register, route, management and
 * configure scripts before notifying subscribers. stop() notifies first, then runs the stop script
 * and ends leftover processes, while status() and isRunning() probe the service through a status
 * script whose output is matched against a stored marker. String literals are kept encoded and
 * recovered at class load through toChars and decode into the messages table.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instance state is only the config JSON and the last ProcessBuilder built for each script; paths,
 * environment, script paths and the start lock are static and shared by every instance.
 */
public class RabbitMQ implements PlatformService {

	/**
	 * Package-visible so CrashCheckTask can log through it.
	 */
	static Logger logger;


	public static final String NAME = "";

	public static final String ALIAS = "";

	public static final String PROP_SSL = "ssl";

	public static final String PROP_PORT = "";

	/**
	 * SSL_PORT is the port waitForStartup probes when its timer cannot be scheduled.
	 */
	public static final int SSL_PORT = 27271;

	public static final int EPMD_PORT = 27272;

	public static final int DIST_PORT = 27273;

	public static final int MGTM_PORT = 27274;

	public static final String PROP_USER = "";

	public static final String PROP_PASSWORD = "";

	public static final String PROP_VERSION = "";

	public static final String VERSION = "";

	/**
	 * Passed positionally to the management script in runMgmtCommand.
	 */
	public static final String PROP_TOPICS = "";

	static final String rabbitMqVersion;

	static final String rabbitMqUser;

	/**
	 * All static final path fields are resolved once in the static initializer, most of them under
	 * PathFinder.getRuntimeDir(false), and never change afterwards.
	 */
	static final String dataDir;

	static final String etcDir;

	static final String runDir;

	static final String binHomeDir;

	static final String arcgisHomeDir;

	static final String envHomeDir;

	static final String installDir;

	static final String stateDir;

	static final String configFile;

	static final String propertiesFile;

	/**
	 * Each run method overwrites its field with a freshly built builder; nodeCheckProcess is also
	 * rerun and restored inside isNodeReachable, and statusProcess is reused by isStopped.
	 */
	private ProcessBuilder bootstrapProcess;

	private ProcessBuilder stopProcess;

	private ProcessBuilder cleanupProcess;

	private ProcessBuilder prepareProcess;

	private ProcessBuilder nodeCheckProcess;

	private ProcessBuilder reserveProcess;

	private ProcessBuilder spareProcess;

	private ProcessBuilder statusProcess;

	private ProcessBuilder setupProcess;

	private ProcessBuilder configureProcess;

	private ProcessBuilder startupProcess;

	private ProcessBuilder registerProcess;

	private ProcessBuilder routeProcess;

	private ProcessBuilder mgmtProcess;

	/**
	 * Shared mutable environment handed to every script; start() adds or replaces entries on each
	 * call, so later scripts from any instance see those values.
	 */
	static Map<String, String> environment;

	/**
	 * Full script paths built from binHomeDir plus a platform-specific file name; they stay null
	 * if the static initializer fails before assigning them.
	 */
	private static String bootstrapDir;

	private static String commandDir;

	private static String setupDir;

	/**
	 * Set by initialize(); getId, getProvider, toJSON and the network, register, route and
	 * management steps read it, so initialize must run before any of them.
	 */
	JSONObject config = null;

	/**
	 * Static, so at most one start() runs at a time across all instances; a concurrent caller gets
	 * STARTING instead of blocking.
	 */
	private static ReentrantLock startLock;

	protected RabbitMQ() {
	}
	
	
	@Override
	public JSONObject toJSON(Object... params) {
		// Returns the same object passed to initialize, so a caller that modifies it changes this
		// instance's config.
		return config;
	}

	@Override
	public void initialize(JSONObject config) {
		// Stores the reference as given, without validation; a later call replaces it.
		this.config = config;
	}

	@Override
	public String getId() {
		// Throws NullPointerException if initialize has not been called, because config is still
		// null.
		return config.getString(messages[4]);
	}

	@Override
	public String getProvider() {
		return config.getString(messages[40]);
	}

	@Override
	public PlatformServiceType getType() {
		return PlatformServiceType.MESSAGE_BUS;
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
	 * Lookup table indexed purely by position (entries 0 to 76); inserting or reordering an entry
	 * shifts every messages[n] reference in this class.
	 */
	private static final String messages[];
	static {
		// Static fields are assigned in textual order, so messages must be filled here before any
		// later initializer code or method indexes it.
		rabbitMqUser = decode(toChars(""));
		rabbitMqVersion = decode(toChars(""));
		messages = new String[] {
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
		// Assigned before the try block below because that block's catch logs through it.
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		dataDir = Paths.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		etcDir = Paths.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		runDir = Paths.get(PathFinder.getRuntimeDir(false), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		binHomeDir = Paths.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		arcgisHomeDir = Paths.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		// Unlike the other directories, resolved under the ArcGIS home directory rather than the
		// runtime directory.
		envHomeDir = Paths.get(PathFinder.getArcGISHomeDir(), decode(toChars("")), decode(toChars("")), decode(toChars("")),
				decode(toChars("")), decode(toChars(""))).toAbsolutePath().toString();
		// Paths.get throws NullPointerException when the environment variable read here is unset,
		// which would fail class initialization, so that variable must exist on every host that
		// loads this class.
		installDir = Paths
				.get(System.getenv(decode(toChars(""))), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		// Built from runDir, so runDir must already be assigned above.
		stateDir = Paths
				.get(runDir, decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		configFile = Paths
				.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		propertiesFile = Paths
				.get(PathFinder.getRuntimeDir(false), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")))
				.toAbsolutePath()
				.toString();
		environment = new HashMap<>();
		bootstrapDir = null;
		commandDir = null;
		setupDir = null;
		// Any exception here is only logged, leaving some or all of the three script paths null
		// for later script runs.
		try {
			if (OSUtil.isWindows()) {
				environment.put(decode(toChars("")), dataDir);
				environment.put(decode(toChars("")), etcDir);
				environment.put(decode(toChars("")), decode(toChars("")));
				environment.put(decode(toChars("")), decode(toChars("")));
				// Captures the fully qualified local host name at class load; start() puts its own
				// host-based entry on every call.
				environment.put(decode(toChars("")),
						new StringBuilder().append(decode(toChars(""))).append(AGSIPUtil.getFQLocalHost()).toString());
			} else {
				// Two entries extend an existing environment variable with a directory; if that
				// variable is unset, StringBuilder appends the text null in its place.
				StringBuilder bld = new StringBuilder();
				environment.put(decode(toChars("")), bld.append(System.getenv(decode(toChars("")))).append("").append(arcgisHomeDir).toString());
				bld = new StringBuilder();
				environment.put(decode(toChars("")), bld.append(System.getenv(decode(toChars("")))).append("").append(envHomeDir).toString());
				environment.put(decode(toChars("")), decode(toChars("")));
				environment.put(decode(toChars("")), decode(toChars("")));
				environment.put(decode(toChars("")),
						new StringBuilder().append(decode(toChars(""))).append(AGSIPUtil.getFQLocalHost()).toString());
			}
			// Scripts under the bin directory differ per platform
			String batchFile;
			if (OSUtil.isWindows()) {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			} else {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			}
			bootstrapDir = batchFile;
			if (OSUtil.isWindows()) {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			} else {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			}
			commandDir = batchFile;
			if (OSUtil.isWindows()) {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			} else {
				batchFile = new StringBuilder().append(binHomeDir).append(File.separator).append(decode(toChars(""))).toString();
			}
			setupDir = batchFile;
		} catch (Exception t) {
			logger.debug(t);
		}
		startLock = new ReentrantLock();
	}

	@Override
	public State start() throws AdminException {
		// Read once for the branches in this method; cleanupDataDirs and isNodeReachable read
		// PlatformServicesManager.altFlow again themselves.
		boolean altFlow = PlatformServicesManager.altFlow;
		// tryLock does not wait: if another thread is mid-start this returns STARTING at once, and
		// because the return precedes the try, the finally block does not unlock.
		if (!startLock.tryLock()) {
			return State.STARTING;
		}
		try {
			logger.debug(messages[29] + AGSIPUtil.getFQLocalHost());
			// Rewritten on every start so scripts see the current fully qualified host name.
			environment.put(messages[25],
					messages[27] + AGSIPUtil.getFQLocalHost());

			// A short host name gets one extra entry and, in alt flow, a second; a fully qualified
			// name gets only the second entry.
			if (IPUtil.isShortName(AGSIPUtil
                    .getFQLocalHost())) {
				environment.put(messages[30], 
						messages[26]);
				if (altFlow) {
					environment.put(messages[22], "");
				}
			} else {
				environment.put(messages[22], 
						"");
			}
			String replacedPath =
			PathFinder.getArcGISHomeDir();
			if (OSUtil.isWindows()) {
				// replaceAll treats messages[23] as a regular expression and removes every match
				// from the home path.
				replacedPath =
				replacedPath.replaceAll(messages[23], "");
				logger.debug(replacedPath);
			}

			// needsPathUpdate re-reads the properties file on each start, so the rewrite and the
			// setup script run only while its marker text is still present.
			boolean pathNotObserved = needsPathUpdate();
			if (pathNotObserved) {
				rewriteConfigPaths(replacedPath);
			}

			// cleanupDataDirs may call stop() and delete directories, so it must precede
			// bootstrap; the fixed 15-second sleep gives the bootstrapped service time before
			// status() is checked.
			cleanupDataDirs();
			runBootstrapCommand();
			Thread.sleep(15000);
			// status() returns STARTED only when isRunning() is false; any other result throws
			// here and the catch below wraps it in AdminException.
			if (!status().equals(State.STARTED))
				throw new RuntimeException();

			// These five steps run strictly in this order, and each throws AdminException on
			// failure, aborting the remaining ones.
			runNetworkCommand();
			runRegisterCommand();
			runRouteCommand();
			runMgmtCommand();
			runConfigureCommand();

			ServerMachine[] hosts = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
			// Applies only with more than one server machine; a single-machine site skips prepare
			// and cleanup entirely.
			if (hosts.length > 1) {
				runPrepareCommand();
				// The loop only logs and stops early, and runCleanupCommand runs afterwards
				// whatever it found. Example with hosts [local, B, C] and no alt flow: local is
				// skipped without a check because && short-circuits, B is checked and a true
				// result logs and breaks, otherwise C is checked. With alt flow and local listed
				// first, the loop breaks after local and no host is checked.
				for (ServerMachine host : hosts) {
					boolean shouldClean = !AGSIPUtil.getFQLocalHost().equals(host.getMachineName())
							&& isNodeReachable(host.getMachineName());
					if (shouldClean) {
						logger.debug(AGSIPUtil.getFQLocalHost() + messages[28] + host.getMachineName());
						break;
					}
					if (altFlow) {
						break;
					}
				}
				runCleanupCommand();
			}

			// notifyStarted sleeps another 15 seconds, so a successful start takes at least 30
			// seconds plus script run times.
			notifyStarted();
		} catch (Exception e) {

			// Every failure reaches this catch, including the status check and interrupted sleeps,
			// and is rethrown as AdminException.
			logger.debug(messages[24] + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			// ReentrantLock.unlock from a thread that does not own the lock throws
			// IllegalMonitorStateException, hence the ownership check.
			if (startLock.isHeldByCurrentThread()) {
				startLock.unlock();
			}

		}
		return State.STARTED;
	}

	/**
	 * Called from start() only when needsPathUpdate is true; rewrites placeholder text in the
	 * properties and config files with homePath, then runs the setup script.
	 */
	private void rewriteConfigPaths(String homePath) throws Exception {
		String stateLinkName = FileUtil.readFileAsString(propertiesFile);
		if (stateLinkName.contains(messages[6])) {
			// replaceAll treats the pattern as a regular expression and homePath as a replacement
			// string, where backslashes and dollar signs are special, so homePath must not contain
			// them unescaped.
			String replacedLinkName = stateLinkName.replaceAll(messages[5], homePath);
			FileUtil.writeStringToFile(propertiesFile, replacedLinkName, true);
			logger.debug(replacedLinkName);
		}

		String configContent = FileUtil.readFileAsString(configFile);
		// Same steps for the config file: presence is tested with messages[8], and matches of
		// messages[7] are replaced.
		if (configContent.contains(messages[8])) {
			String replacedConfig = configContent.replaceAll(messages[7], homePath);
			FileUtil.writeStringToFile(configFile, replacedConfig, true);
			logger.debug(replacedConfig);
		}

		// Windows only; createDirectories also creates missing parents and does nothing if the
		// directory already exists.
		if (OSUtil.isWindows() && !Files.exists(Paths.get(System.getenv(messages[10]), messages[12]))) {
			Files.createDirectories(Paths.get(System.getenv(messages[9]), messages[11]));
		}
		// Setup runs on every rewrite, even when neither file contained its marker.
		runSetupCommand();
	}

	/**
	 * Reads the whole properties file on each call; any exception from the read propagates and
	 * fails start().
	 */
	private boolean needsPathUpdate() throws Exception {
		String stateLinkName = FileUtil.readFileAsString(propertiesFile);
		return stateLinkName.contains(messages[48]);
	}

	/**
	 * Sends the stopped notification before touching the process, runs the stop script, then asks
	 * ProcessUtil.kill to end two named processes through the pkill path; every exception is
	 * logged and swallowed, so callers always receive STOPPED.
	 */
	@Override
	public State stop() throws AdminException {
		try {
			notifyStopped();
			logger.debug(messages[71] + AGSIPUtil.getFQLocalHost());
			stopProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir, new String[] {messages[74]}, environment);
			ProcessUtil.waitForProcessExec(stopProcess);
			ProcessUtil.kill(messages[72], null, PathFinder.getPathToPkillExe());
			ProcessUtil.kill(messages[73], null, PathFinder.getPathToPkillExe());
		} catch (Exception e) {
			logger.debug(messages[75] + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
		}
		return State.STOPPED;
	}

	/**
	 * Maps isRunning() true to STOPPED and false to STARTED; start() requires STARTED after
	 * bootstrap.
	 */
	@Override
	public State status() throws AdminException {
		if (isRunning()) {
			return State.STOPPED;
		}
		return State.STARTED;
	}

	/**
	 * Runs the bootstrap script with one argument and the shared environment, waits for it, and
	 * logs the captured output decoded with the platform default charset.
	 */
	private void runBootstrapCommand() throws AdminException {
		try {
			
			bootstrapProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, bootstrapDir,
					new String[] {messages[39]}, environment);
			logger.debug(bootstrapProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(bootstrapProcess, outStream);

			String bootstrapMsg = new String(outStream.toByteArray());
			logger.debug(bootstrapMsg);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	/**
	 * Unlike the other run methods, prepare and cleanup rethrow the original exception instead of
	 * wrapping it, and never read the captured output.
	 */
	private void runPrepareCommand() throws Exception {
		try {
			
			prepareProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[38]}, environment);
			logger.debug(prepareProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(prepareProcess, outStream);
		} catch (Exception t) {
			logger.debug(t);
			throw t;
		}
	}

	/**
	 * Runs after the host scan in start() and recoverService, whatever the scan found.
	 */
	private void runCleanupCommand() throws Exception {
		try {
			
			cleanupProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[76]}, environment);
			logger.debug(cleanupProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(cleanupProcess, outStream);
		} catch (Exception t) {
			logger.debug(t);
			throw t;
		}
	}

	/**
	 * Last step of start()'s fixed script sequence; passes two fixed arguments.
	 */
	private void runConfigureCommand() throws AdminException {
		try {
			
			configureProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[2], messages[3]}, environment);
			logger.debug(configureProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(configureProcess, outStream);

			String configMessage = new String(outStream.toByteArray());
			logger.debug(configMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	private void runNetworkCommand() throws AdminException {
		try {
			
			// Any exception while reading the nested config value is wrapped into AdminException,
			// the same way as a script failure.
			String networkId = config.getJSONObject(messages[68]).getString(messages[70]);
			startupProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[69], networkId}, environment);
			logger.debug(startupProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(startupProcess, outStream);

			String startupMessage = new String(outStream.toByteArray());
			logger.debug(startupMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	private void runRegisterCommand() throws AdminException {
		try {
			
			// Takes two values from two nested config objects and passes them, in that order,
			// after messages[17].
			String sip = config.getJSONObject(messages[14]).getString(messages[13]);
			String sport = config.getJSONObject(messages[15]).getString(messages[16]);

			registerProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[17], sip, sport}, environment);
			logger.debug(registerProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(registerProcess, outStream);

			String registerMessage = new String(outStream.toByteArray());
			logger.debug(registerMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	private void runRouteCommand() throws AdminException {
		try {
			
			// suid sits between two fixed arguments, so the order in the array below must match
			// what the script expects.
			String suid = config.getJSONObject(messages[18]).getString(messages[19]);
			routeProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[21], suid, messages[20]}, environment);
			logger.debug(routeProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(routeProcess, outStream);

			String routeMessage = new String(outStream.toByteArray());
			logger.debug(routeMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	private void runMgmtCommand() throws AdminException {
		try {
			
			// The seven arguments are positional; PROP_TOPICS and the uuid from config fill the
			// third and fourth slots.
			String uuid = config.getJSONObject(messages[34]).getString(messages[36]);

			mgmtProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[31], messages[35], PROP_TOPICS, uuid, messages[32], messages[33], messages[37]}, environment);
			logger.debug(mgmtProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(mgmtProcess, outStream);

			String mgmtMessage = new String(outStream.toByteArray());
			logger.debug(mgmtMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	/**
	 * Uses setupDir rather than commandDir and is reached only through rewriteConfigPaths.
	 */
	private void runSetupCommand() throws AdminException {
		try {
			
			setupProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, setupDir,
					new String[] {messages[1], messages[0]}, environment);
			logger.debug(setupProcess.command().toString());
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			ProcessUtil.waitForProcessExec(setupProcess, outStream);

			String setupMessage = new String(outStream.toByteArray());
			logger.debug(setupMessage);

		} catch (Exception t) {
			logger.debug(t);
			throw new AdminException(t);
		}
	}

	/**
	 * Returns true only when the final node-check output contains messages[52]; output containing
	 * messages[54] returns false before any other test.
	 */
	private boolean isNodeReachable(String host) throws Exception {
		List<String> originalCommands = null;
		try {
			nodeCheckProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[60]}, environment);
			// The original argument list is kept so the finally block can restore the shared
			// builder without the host argument; args is a separate copy, so adding to it leaves
			// originalCommands unchanged.
			originalCommands = nodeCheckProcess.command();
			logger.debug(nodeCheckProcess.command().toString());
			List<String> args = new ArrayList<>();
			args.addAll(originalCommands);
			args.add(messages[58] + host);
			logger.debug(args.toString());
			nodeCheckProcess.command(args);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(nodeCheckProcess, outStream);

			String reserveResult = new String(outStream.toByteArray());

			if (reserveResult.contains(messages[54])) {
				return false;
			}

			// A spare command is run for this host with the local host as source, then the same
			// builder, still carrying the host argument, is rerun to refresh reserveResult.
			// Without alt flow this branch always returns false; with alt flow the refreshed
			// output decides the result below.
			if (reserveResult.contains(messages[49])) {
				String sourceHostName = AGSIPUtil.getFQLocalHost();
				// Local variable, distinct from the spareProcess field.
				ProcessBuilder spareProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
						new String[] {messages[53], messages[55] + host, messages[59], messages[50] + sourceHostName}, environment);
				logger.debug(String.format(messages[57], host, sourceHostName));
				outStream = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(spareProcess, outStream);
				String release = new String(outStream.toByteArray());
				outStream = new ByteArrayOutputStream();
				ProcessUtil.waitForProcessExec(nodeCheckProcess, outStream);
				reserveResult = new String(outStream.toByteArray());
				// Only logs when the refreshed output lacks messages[56]; it does not change the
				// outcome.
				if (!reserveResult.contains(messages[56])) {
					logger.debug(messages[51] + host);
				}
				if (!PlatformServicesManager.altFlow) {
					return false;
				}
			}
			if (reserveResult.contains(messages[52])) {
				return true;
			} else {
				return false;
			}
		} catch (Exception t) {
			// Only the message is logged, then the original exception propagates to start() or
			// recoverService.
			logger.debug(t.getMessage());
			throw t;
		} finally {
			// originalCommands stays null only when building or reading the builder failed,
			// leaving nothing to restore.
			if (originalCommands != null) {
				nodeCheckProcess.command(originalCommands);
			}
		}

	}

	@SuppressWarnings("unused")
	private List<String> emptyArgList() {
		return new ArrayList<>();
	}

	/**
	 * Polls isRunning() through CrashCheckTask every 5 seconds from time zero, returning true as
	 * soon as one poll sees it running and false after 45 seconds, which gives polls at 0, 5, ...
	 * 40 seconds; if scheduling fails it returns whether SSL_PORT is not available.
	 */
	private boolean waitForStartup() throws InterruptedException {
		CountDownLatch crashSignal = new CountDownLatch(1);
		Timer crashTimer = new Timer();
		try {
			crashTimer.scheduleAtFixedRate(new CrashCheckTask(this, crashSignal), 0, 5000);
		} catch (Exception e) {
			return !IPUtil.isPortAvailable(SSL_PORT);
		}
		boolean crashed = crashSignal.await(45L, TimeUnit.SECONDS);
		// new Timer() starts a non-daemon background thread, which keeps running until cancel is
		// called.
		crashTimer.cancel();
		return crashed;
	}

	/**
	 * Final and package-visible so CrashCheckTask can call it; builds a fresh status process on
	 * every call, reports whether the output contains messages[62], and wraps any failure into
	 * AdminException.
	 */
	final boolean isRunning() throws AdminException {
		try {

			statusProcess = ProcessUtil.generateShellProcessBuilder(binHomeDir, commandDir,
					new String[] {messages[61]}, environment);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(statusProcess, outStream);
			String statusMessage = new String(outStream.toByteArray());

			return statusMessage.contains(messages[62]);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@SuppressWarnings("unused")
	private boolean isStopped() throws AdminException {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(statusProcess, outStream);
			String statusMessage = new String(outStream.toByteArray());
			return !statusMessage.contains(messages[63]);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Calls stop() when isRunning() is false, then deletes directories: on Windows installDir, and
	 * stateDir as well only in alt flow; on other systems only stateDir.
	 */
	private void cleanupDataDirs() throws Exception {
		if (!isRunning())
			stop();
		if (OSUtil.isWindows()) {
			FileUtil.deleteDir(installDir);
			if (!PlatformServicesManager.altFlow) {
				return;
			}
		}
		FileUtil.deleteDir(stateDir);
	}

	/**
	 * Acts only when isRunning() is true, otherwise returns UNKNOWN. It bootstraps and waits; when
	 * waitForStartup returns true it cleans and bootstraps once more, and a second true logs and
	 * returns STOPPED. Otherwise it runs the same multi-machine prepare, scan and cleanup block as
	 * start() and returns STARTED.
	 */
	@SuppressWarnings("unused")
	private State recoverService() throws Exception {
		boolean altFlow = PlatformServicesManager.altFlow;
		if (isRunning()) {
			runBootstrapCommand();
			boolean crashed = waitForStartup();
			if (crashed) {
				cleanupDataDirs();
				runBootstrapCommand();
				crashed = waitForStartup();
				if (crashed) {
					logger.debug(messages[45] + AGSIPUtil.getFQLocalHost());

					return State.STOPPED;
				}
			}

			ServerMachine[] hosts = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
			if (hosts.length > 1) {
				runPrepareCommand();
				for (ServerMachine host : hosts) {
					boolean shouldClean = !AGSIPUtil.getFQLocalHost().equals(host.getMachineName())
							&& isNodeReachable(host.getMachineName());
					if (shouldClean) {
						logger.debug(AGSIPUtil.getFQLocalHost() + messages[47] + host.getMachineName());
						break;
					}
					if (altFlow) {
						break;
					}
				}
				runCleanupCommand();
			}

			logger.debug(messages[46]);
			return State.STARTED;
		}
		return State.UNKNOWN;
	}

	/**
	 * Sleeps 15 seconds before initializing the notification manager, if there is one, and sending
	 * PLATFORM_SERVICE_STARTED; an interrupt during the sleep propagates and fails start().
	 */
	private void notifyStarted() throws InterruptedException {
		Thread.sleep(15000);
		logger.debug(messages[42]);
		NotificationManager notificationManager = NotificationManager.getInstance();
		if (notificationManager != null) {
			notificationManager.init();
		}
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STARTED, messages[43], messages[41]);
		logger.debug(messages[44]);
	}

	/**
	 * Sends PLATFORM_SERVICE_STOPPED before clearing subscribers and closing the manager's
	 * connection; it throws no checked exception, so stop() goes on to the stop script.
	 */
	private void notifyStopped() {

		logger.debug(messages[65]);
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STOPPED, messages[64], messages[66]);
		NotificationManager notificationManager = NotificationManager.getInstance();
		if (notificationManager != null) {
			notificationManager.clearAllSubscribers();
			notificationManager.closeConnection();
		}
		logger.debug(messages[67]);
	}

	/** Turns an encoded literal into characters; a single character is additionally masked. */
	private static char[] toChars(String s) {
		// toCharArray returns a new array, which decode then changes in place, so the literal
		// itself is never altered.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			// A one-character literal is XORed with 0x35 (53) here and with 51 at index 0 in
			// decode, a combined XOR of 53 ^ 51 = 6.
			chars[0] ^= 0x35;
		}
		return chars;
	}

	/** Decodes the characters with a repeating five-value XOR key and interns the result. */
	private static String decode(char[] chars) {
		// The key cycles through 51, 99, 106, 32, 53 by index modulo 5; for example index 7 gives
		// 7 % 5 = 2 and key 106. XOR is its own inverse, so applying the same key twice restores a
		// character.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 51;
				break;
			case 1:
				key = 99;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 53;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() returns the pooled canonical instance, so equal decoded strings share one
		// object.
		return new String(chars).intern();
	}

	
}
