/*
 * Runs a local ZooKeeper server as a separate Java process and manages it as a synchronization
 * platform service. start builds the config files and launches the process on a background thread,
 * which then tries to join this machine to an existing ensemble through dynamic reconfiguration;
 * stop releases the Curator clients, stops the connections listener and kills the process. Paths,
 * the string table, the cached class path, the connections listener, the Curator client factory
 * and the lock are static and shared by every instance, while each instance reads its own JSON
 * config, which initialize must set first. The process is found by searching Java command lines
 * for the super digest derived from the decrypted password, so findProcessId,
 * killZooKeeperProcess, status and stop all depend on that password being unchanged since launch.
 * toJSON repairs the stored connection settings, including a generated password when none exists.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.BasicWatcher;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperMachineInfo;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.admin.ZooKeeperAdmin;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

public class ZooKeeper implements PlatformService {
    /**
     * Not final: assigned in the static initializer before any path is resolved, and used by both
     * instance and static methods.
     */
    static Logger logger;
    public static final String PROP_SSL = "ssl";
    public static final String PROP_CLIENT_CONNECTION_PORT = "";
    public static final String PROP_PEER_CONNECTION_PORT = "";
    public static final String PROP_LEADER_ELECTION_PORT = "";
    public static final String PROP_VERSION = "";
    public static final String PROP_CONNECTSTRING = "";
    public static final String PROP_PASSWORD = "";
    public static final String PROP_LOGSTDOUT_TO_FILE = "";
    public static final String NAME = "";
    public static final String VERSION = "";
    /**
     * Used by getIntProperty when the properties object has no client port entry, so an unset port
     * resolves to 2181.
     */
    public static final int DEFAULT_CLIENT_PORT = 2181;
    public static final int DEFAULT_PEER_PORT = 2182;
    public static final int DEFAULT_LEADER_ELECTION_PORT = 2190;
    public static final String ROOT_ZK_AGS_NODE = "";
    public static final String PS_STATE_NODE = "";

    /**
     * Every class path entry from buildClassPath is resolved under this directory, and it is also
     * the first argument given to the shell process builder.
     */
    static final Path localRepoPath;
    static final Path baseConfigDir;
    static final Path dataDir;
    static final Path configFilePath;
    static final Path serverConfigFile;
    static final String installDir;
    static final String zkLibDir;

    /**
     * Computed once on first use by buildClassPath and reused for every later launch in this JVM.
     */
    private static String classPath;

    /**
     * launch sets it before the server thread starts, and stop clears it; start treats a null
     * value as "nothing launched yet" and kills any leftover process before launching from the
     * local files.
     */
    static ZooKeeperConnectionsListener connectionsListener;

    /**
     * One factory shared by all instances; launch and stop both call releaseAllCurators on it so
     * clients from an earlier run do not outlive it.
     */
    public static final CuratorClientFactory cfcFactory;
    private JSONObject config;
    /**
     * start takes it with tryLock and gives up at once, while stop waits for it, so a stop is
     * never skipped but an overlapping start is.
     */
    private static ReentrantLock lock;
    /**
     * Holds decoded entries 1 to 144, so strings[k] is decoded[k + 1]; for example strings[0] is
     * decoded[1].
     */
    private static final String[] strings;

    static {
        // Entry 0 is zkLibDir, the next 144 fill the string table in order, the last six name the paths
        String[] encoded = {
                "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", ""};
        // Each entry is decoded by XOR-ing every char with one of five masks picked by position
        // modulo 5, so positions 0, 5, 10 share the first mask and position 7 uses the third; XOR
        // undoes itself, so the same masks restore the text.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 26;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }

        zkLibDir = decoded[0];
        // copyOfRange excludes index 145, so only entries 1 to 144 go into the table; entry 0 and
        // the last six are taken separately.
        strings = Arrays.copyOfRange(decoded, 1, 145);
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        // Entries 145 to 150 are relative path segments; dataDir, configFilePath and
        // serverConfigFile all sit under baseConfigDir, so removeZKBaseConfigDir deletes all
        // three.
        localRepoPath = Paths.get(PathFinder.getRuntimeDir(false), decoded[145]);
        baseConfigDir = Paths.get(PathFinder.getDefaultLocalRepositoryDir(false), decoded[146]);
        dataDir = Paths.get(baseConfigDir.toString(), decoded[147]);
        configFilePath = Paths.get(baseConfigDir.toString(), decoded[148]);
        serverConfigFile = Paths.get(baseConfigDir.toString(), decoded[149]);
        installDir = Paths.get(PathFinder.getRuntimeDir(false), decoded[150]).toString();
        classPath = null;
        connectionsListener = null;
        cfcFactory = new CuratorClientFactory();
        lock = new ReentrantLock();
    }

    /**
     * Builds the child process class path lazily: each relative entry has backslashes turned to
     * forward slashes, then gets localRepoPath and the file separator put in front of it, and the
     * entries are joined with File.pathSeparator. For two entries a and b on Linux the result is
     * <repo>/a:<repo>/b.
     */
    private static String buildClassPath() {
        if (classPath == null) {
            String[] libs = {String.format(strings[61], strings[46]).replace('\\', '/'),
                    Paths.get(strings[48], strings[58]).toString().replace('\\', '/'),
                    (Paths.get(strings[62], strings[66])
                            .toString() + File.separator + strings[41])
                            .replace('\\', '/'),
                    Paths.get(strings[50], strings[63]).toString().replace('\\', '/'),
                    Paths.get(strings[71], strings[55]).toString().replace('\\', '/'),
                    Paths.get(strings[44], strings[39]).toString().replace('\\', '/'),
                    Paths.get(strings[67], strings[65]).toString().replace('\\', '/'),
                    Paths.get(strings[70], strings[53]).toString().replace('\\', '/'),
                    Paths.get(strings[56], strings[45]).toString().replace('\\', '/'),
                    Paths.get(strings[64], strings[75]).toString().replace('\\', '/'),
                    Paths.get(strings[69], strings[60]).toString().replace('\\', '/'),
                    Paths.get(strings[47], strings[68]).toString().replace('\\', '/'),
                    Paths.get(strings[59], strings[73]).toString().replace('\\', '/'),
                    Paths.get(strings[54], strings[49]).toString().replace('\\', '/'),
                    Paths.get(strings[51], strings[76]).toString().replace('\\', '/'),
                    Paths.get(strings[74], strings[57]).toString().replace('\\', '/'),
                    Paths.get(strings[42], strings[72]).toString().replace('\\', '/'),
                    Paths.get(strings[43], strings[40]).toString().replace('\\', '/'),
                    Paths.get(strings[52]).toString().replace('\\', '/'),
                    ""};
            StringBuilder cpBldr = new StringBuilder();
            String repoPrefix = localRepoPath.toString();
            // The first flag keeps a path separator from being placed before the first entry.
            boolean first = true;
            for (String lib : libs) {
                if (first) {
                    first = false;
                } else {
                    cpBldr.append(File.pathSeparator);
                }

                cpBldr.append(repoPrefix);
                cpBldr.append(File.separator);
                cpBldr.append(lib);
            }

            classPath = cpBldr.toString();
        }

        return classPath;
    }

    /**
     * The super digest is the first argument because findProcessId locates the running server by
     * that text in the Java command line. The list also carries a path argument built from
     * localRepoPath, one argument chosen by OS.isWindows, the class path, and, last, the path of
     * the main config file.
     */
    private ProcessBuilder buildProcess() {
        Path zkRunner = Paths.get(installDir, strings[125], strings[127]);
        return ProcessUtil.generateShellProcessBuilder(localRepoPath.toString(), zkRunner.toString(),
                new String[]{getSuperDigest(),
                        strings[124] + localRepoPath.toString().replace("", ""),
                        strings[123],
                        OSUtil.isWindows() ? strings[122]
                                : strings[126],
                        strings[130],
                        buildClassPath(),
                        strings[129],
                        strings[131],
                        strings[128],
                        configFilePath.toString()});
    }

    @Override
    public void initialize(JSONObject json) {
        // config stays null until this runs, so getId, getProvider, the port getters, getPassword
        // and toJSON would throw NullPointerException if called before it.
        config = json;
    }

    @Override
    public String getId() {
        return config.getString(strings[83]);
    }

    @Override
    public String getProvider() {
        return config.getString(strings[114]);
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.SYNCHRONIZATION_SERVICE;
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
     * Reads one integer from the nested properties object and falls back to defaultValue when that
     * object is null or lacks the key; for example, with no client port entry getClientConnectPort
     * returns 2181.
     */
    private int getIntProperty(String propName, int defaultValue) {
        JSONObject props = config.getJSONObject(strings[23]);
        int port = defaultValue;
        if (props != null && props.has(propName)) {
            port = props.getInt(propName);
        }

        return port;
    }

    public int getClientConnectPort() {
        return getIntProperty(strings[78], DEFAULT_CLIENT_PORT);
    }

    public int getPeerPort() {
        return getIntProperty(strings[79], DEFAULT_PEER_PORT);
    }

    public int getLeaderElectionPort() {
        return getIntProperty(strings[119], DEFAULT_LEADER_ELECTION_PORT);
    }

    /**
     * Creates both property files when either one is missing; otherwise updates them, passing
     * false only while the stored service state is STARTING. It returns the same config object it
     * was given.
     */
    public ZooKeeperConfig setupZKConfigFiles(ZooKeeperConfig zkConfig) throws Exception {
        try {
            if (!Files.exists(configFilePath) || !Files.exists(serverConfigFile)) {
                zkConfig.createZooKeeperProperties();
            } else {
                zkConfig.updateZooKeeperProperties(!State.STARTING.equals(getConfigState()));
            }

            return zkConfig;
        } catch (Exception e) {
            throw e;
        }
    }

    private ZooKeeperMachineInfo parseMachineInfo(String rawConfigLine) {
        // The '=' search starts one char past the length of strings[25], and the id is cut from
        // the length of strings[24] up to that '='; when no '=' is found indexOf gives -1 and
        // substring throws StringIndexOutOfBoundsException.
        int start = rawConfigLine
                .indexOf('=', strings[25].length() + 1);
        String id = rawConfigLine.substring(strings[24].length(), start);
        // The machine name runs from just after the '=' to the next match of the delimiter
        // searched for here.
        int end = rawConfigLine.indexOf("", start + 1);
        String machine = rawConfigLine.substring(start + 1, end);
        return new ZooKeeperMachineInfo(machine, id);
    }

    /**
     * Splits the ensemble text on strings[117] and parses only the lines that start with
     * strings[118], so other lines in the config are skipped and input with no matching line gives
     * an empty list.
     */
    public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String config) {
        List<ZooKeeperMachineInfo> machines = new ArrayList<>();
        String[] lines = config.split(strings[117]);
        for (String line : lines) {
            if (line.startsWith(strings[118])) {
                machines.add(parseMachineInfo(line));
            }
        }

        return machines;
    }

    private boolean isMachineInConfig(ZooKeeperConfig config, String ensembleConfig) {
        List<ZooKeeperMachineInfo> machines = getMachineInfosFromConfig(ensembleConfig);
        String localMachine = config.getMyMachineName();

        for (ZooKeeperMachineInfo machine : machines) {
            // Names are compared ignoring case, so a host name returned in a different case still
            // counts as present.
            if (machine.getMachineName().equalsIgnoreCase(localMachine)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a ZooKeeperAdmin on the Curator client's current connection string with a 20-second
     * session timeout, and adds digest-style auth from strings[121] plus the password, encoded
     * with the platform default charset. Both callers close it through try-with-resources.
     */
    private static ZooKeeperAdmin createAdmin(CuratorFramework curator, String password) throws Exception {
        ZooKeeperAdmin adminClient = new ZooKeeperAdmin(curator.getZookeeperClient().getCurrentConnectionString(),
                20 * 1000, new BasicWatcher());
        adminClient.addAuthInfo(strings[120], (strings[121] + password).getBytes());

        return adminClient;
    }

    /**
     * Asks the ensemble to add one server line; the -1 version tells ZooKeeper to skip the config
     * version check. The returned bytes are the new ensemble config, decoded with the charset
     * named by strings[116]; a KeeperException propagates to reconfigureQuorum, which checks for
     * NEWCONFIGNOQUORUM.
     */
    public static String tryToAddToExistingQuorum(CuratorFramework zk, String myConfigLine, String password)
            throws Exception {
        try (ZooKeeperAdmin adminClient = createAdmin(zk, password)) {
            logger.debug(strings[115] + myConfigLine);
            byte[] configResponse = adminClient.reconfigure(Arrays.asList(new String[]{myConfigLine}), null, null, -1,
                    new Stat());
            return new String(configResponse, strings[116]);

        }
    }

    /**
     * Same call as tryToAddToExistingQuorum but with the id in the leaving list, so the server
     * with that id is dropped from the ensemble.
     */
    public static String removeIdFromConfig(CuratorFramework zk, String zkPassword, String idToRemove)
            throws Exception {
        try (ZooKeeperAdmin adminClient = createAdmin(zk, zkPassword)) {
            logger.debug(strings[1] + idToRemove + strings[3]);
            byte[] configResponse = adminClient.reconfigure(null, Arrays.asList(new String[]{idToRemove}), null, -1,
                    new Stat());
            return new String(configResponse, strings[2]);
        }
    }

    /**
     * Joins the freshly started local server to the ensemble reached through the external
     * connection, trying up to ten times; the external Curator client is closed in every case once
     * this returns.
     */
    private void reconfigureQuorum(ZooKeeperConfig localConfig) {
        String newEnsembleConfig = "";
        // Ten attempts; the counter drops before each reconfigure call, so failed and successful
        // calls both use up an attempt.
        int maxTries = 0xA;

        CuratorFramework curator = localConfig.getExternalConnectionForReconfig();
        // A null connection means there is no ensemble to join, so the method returns without
        // reconfiguring.
        if (curator == null) {
            logger.debug(strings[30]);
            return;
        }

        // A Curator client may be started only once, so start is called only while it is still
        // LATENT.
        if (curator.getState() == CuratorFrameworkState.LATENT) {
            curator.start();
        }

        try {
            // Without a timeout this waits until connected; an interrupt is swallowed and the loop
            // runs anyway.
            curator.blockUntilConnected();
        } catch (InterruptedException e) {
            // No op
        }

        // A short-lived client to the local server is opened, given up to 5 seconds to connect and
        // closed again; any failure is only logged, so reconfiguration goes ahead whether or not
        // the local server answered.
        try (CuratorFramework local = cfcFactory.newClient(getLocalMachineName() + ""
                + getClientConnectPort(), 30 * 1000, 60 * 1000, new RetryOneTime(1000), null)) {
            local.start();
            local.blockUntilConnected(5, TimeUnit.SECONDS);
            logger.debug(strings[33]);
        } catch (Throwable e1) {
            logger.debug(e1);
        }

        try {
            while (maxTries > 0) {

                // If reading the current ensemble config throws, the error leaves the loop,
                // reaches the outer Throwable catch and ends all attempts.
                int membersCount = getMachineInfosFromConfig(new String(curator.getConfig().forEnsemble(), strings[29]))
                        .size();

                State configState = getConfigState();
                // A stop recorded in the config store ends the retries early, and no SEVERE log is
                // written in that case.
                if (State.STOPPED.equals(configState) || State.STOPPING.equals(configState)) {
                    break;
                }
                String myConfigLine;
                try {
                    myConfigLine = localConfig.getMyConfigLine(true);
                } catch (IOException e) {
                    logger.debug(e);
                    // Wrapping in RuntimeException ends all attempts through the outer Throwable
                    // catch, which only logs it.
                    throw new RuntimeException(e);
                }

                try {
                    --maxTries;
                    newEnsembleConfig = tryToAddToExistingQuorum(curator, myConfigLine, getPassword());
                    logger.debug(strings[34] + myConfigLine);
                    logger.debug(strings[32] + newEnsembleConfig);
                } catch (KeeperException kEx) {
                    logger.debug(kEx);
                    // On NEWCONFIGNOQUORUM one extra call is made with getMyConfigLine(false)
                    // without using up an attempt; if it also fails with a KeeperException, the
                    // local id is incremented and the loop goes on. Any other KeeperException code
                    // falls through to the membership check with the previous result.
                    if (kEx.code() == KeeperException.Code.NEWCONFIGNOQUORUM) {

                        try {
                            newEnsembleConfig = tryToAddToExistingQuorum(curator,
                                    localConfig.getMyConfigLine(false), getPassword());
                            logger.debug(strings[31]);
                            logger.debug(strings[26] + newEnsembleConfig);

                        } catch (KeeperException retryEx) {
                            localConfig.incrementMyid();
                            logger.debug(strings[27] + localConfig.getMyID() + strings[28]);
                            logger.debug(retryEx);
                            continue;
                        }
                    }
                } catch (Exception e) {
                    logger.debug(e);
                    continue;
                }

                // Success is judged by whether the ensemble config returned by the last call lists
                // this machine's name.
                if (isMachineInConfig(localConfig, newEnsembleConfig)) {
                    // We were added to the ensemble
                    break;
                }
            }

            // The SEVERE entry is written only when all ten attempts were used and the last
            // returned config still lacks this machine.
            if (maxTries == 0 && !isMachineInConfig(localConfig, newEnsembleConfig)) {
                logger.log(Level.SEVERE, AgsadminLogCode.ZK_FAILED_NEW_CONFIG.params(getLocalMachineName()), new String[]{});
            }
        } catch (Throwable e1) {
            logger.debug(e1);
        } finally {
            curator.close();
        }
    }

    /**
     * Needs connectionsListener to be set, which launch does first; when it is null an exception
     * is created only to log its stack trace, and the method returns without starting anything or
     * telling the caller.
     */
    public void startZooKeeperServer(ZooKeeperConfig localZKConfig) throws AdminException {

        if (connectionsListener == null) {
            try {
                throw new Exception(strings[139]);
            } catch (Exception e) {
                logger.debug(e);
            }

            return;
        }

        try {
            // Runs the whole server lifetime on its own thread: build and start the process, copy
            // its output, join the ensemble while the server runs, then wait for the output pipe
            // and the process to end.
            Runnable r = new Runnable() {
                // Decoded with the same position-by-position XOR as the static table but with a
                // different set of five masks.
                private final String[] messages = new String[4];

                {
                    String[] encoded = {"", "", "", ""};
                    for (int index = 0; index < encoded.length; index++) {
                        char[] chars = encoded[index].toCharArray();
                        for (int pos = 0; pos < chars.length; pos++) {
                            int mask;
                            switch (pos % 5) {
                                case 0:
                                    mask = 41;
                                    break;
                                case 1:
                                    mask = 39;
                                    break;
                                case 2:
                                    mask = 94;
                                    break;
                                case 3:
                                    mask = 83;
                                    break;
                                default:
                                    mask = 8;
                                    break;
                            }
                            chars[pos] = (char) (chars[pos] ^ mask);
                        }
                        messages[index] = new String(chars).intern();
                    }
                }

                @Override
                public void run() {
                    logger.debug(messages[2]);

                    // Build the process
                    ProcessBuilder proc = buildProcess();
                    logger.debug(proc.command().toString());

                    OutputStream os = null;
                    try {
                        // Output goes to System.out unless stdout logging is enabled in config, in
                        // which case it is appended to a file under baseConfigDir that is created
                        // when missing.
                        OutputStream destStream = System.out;

                        if (isLogStdoutToFile()) {
                            os = Files.newOutputStream(Paths.get(baseConfigDir.toString(), messages[1]),
                                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            destStream = os;
                        }

                        Process startup = proc.start();

                        // The pipe is started before reconfigureQuorum, so the process output
                        // keeps being copied while the join attempts run.
                        Pipe outputPipe = new Pipe(startup.getInputStream(), destStream);
                        outputPipe.start();

                        logger.debug(messages[3]);
                        reconfigureQuorum(localZKConfig);
                        logger.debug(messages[0]);

                        // Joining the pipe first and then waitFor keeps this thread alive until
                        // the server process exits.
                        outputPipe.join();
                        startup.waitFor();

                    } catch (Throwable e) {
                        logger.debug(e);
                    } finally {
                        // closeQuietly accepts null, which is the case when output went to
                        // System.out.
                        IOUtils.closeQuietly(os);
                    }

                }
            };

            Thread zkServerThread = new Thread(r);
            zkServerThread.setName(strings[140]);
            zkServerThread.start();
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        }
    }

    /**
     * Order matters: old Curator clients are released, the listener is created because
     * startZooKeeperServer returns early without one, the server thread is started, and only then
     * a ConfigMonitor thread is started for the same config.
     */
    private void launch(ZooKeeperConfig zkConfig) throws AdminException {

        logger.debug(strings[20]);
        cfcFactory.releaseAllCurators();

        logger.debug(strings[22]);
        connectionsListener = new ZooKeeperConnectionsListener(zkConfig);

        startZooKeeperServer(zkConfig);
        logger.debug(strings[21]);

        // Start a thread that monitors the configuration
        new Thread(new ConfigMonitor(this, zkConfig)).start();
    }

    @Override
    public State start() throws AdminException {
        // If another start or a stop holds the lock, this returns STARTING at once and does
        // nothing.
        if (!lock.tryLock()) {
            return State.STARTING;
        }

        try {
            boolean startNew = true;
            // Looked up before the branch so both the kill below and the restart test use the same
            // result.
            Integer localZooKeeperProcId = findProcessId();

            if (connectionsListener == null) {
                // No listener: kill any running process and start from the local config
                logger.debug(strings[77]);
                if (localZooKeeperProcId != null) {
                    killZooKeeperProcess(localZooKeeperProcId);
                }

                // The new config is built from the fixed file paths, the data directory and the
                // client port from properties.
                ZooKeeperConfig localZKConfig = new ZooKeeperConfig(configFilePath, serverConfigFile, dataDir,
                        getClientConnectPort(), this);

                setupZKConfigFiles(localZKConfig);

                launch(localZKConfig);
                // Clearing startNew skips the restart branch, because launch has just set the
                // listener and started a server.
                startNew = false;
            }

            // With a listener and a running process neither branch runs and the method just
            // reports STARTED.
            if (startNew && localZooKeeperProcId == null) {
                // A listener exists but no process runs: restart with the listener's config
                ZooKeeperConfig zkConfig = connectionsListener.getZkConfig();

                setupZKConfigFiles(zkConfig);
                launch(zkConfig);
            }

        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        // STARTED is returned once the threads are launched, while the process and the ensemble
        // join may still be in progress.
        return State.STARTED;
    }

    // Gets and returns the super digest to start zookeeper
    private String getSuperDigest() {
        // generateDigest hashes strings[13] plus the password, so the same password always yields
        // the same digest and a changed password yields a command line that findProcessId no
        // longer matches.
        String superDigest;
        String pw = getPassword();
        try {
            superDigest = DigestAuthenticationProvider.generateDigest(strings[13] + pw);
        } catch (NoSuchAlgorithmException e) {
            superDigest = null;
            logger.debug(e);
        }

        if (superDigest != null) {
            return strings[14] + superDigest;
        }

        // strings[15] is returned only when the digest algorithm is unavailable.
        return strings[15];
    }

    /**
     * Returns the first Java process whose command line contains the super digest; any error is
     * logged and reported as null, which callers treat as no process running.
     */
    private Integer findProcessId() {
        try {

            List<Integer> procIds = ProcessUtil.getJAVAProcessPIDUsingCommandLine(getSuperDigest());
            if (procIds.size() > 0) {
                return procIds.get(0);
            }

        } catch (Throwable t1) {
            logger.debug(t1);
        }

        return null;
    }

    private static String getLocalMachineName() throws AdminException {
        return ServerMachineConfigurator.getServerMachineConfig().getMachineName();
    }

    public State getConfigState() throws AdminException {

        return SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(config.getString(strings[0]));
    }

    /**
     * A null id is looked up first, and the method returns when none is found. After the first
     * kill it checks again; if the process is still found, Spark.killProcess is tried on the id
     * found at that moment, and a process that survives both is only logged, never reported by
     * exception.
     */
    public void killZooKeeperProcess(Integer zkProcess) throws Exception {

        if (zkProcess == null) {
            zkProcess = findProcessId();
            if (zkProcess == null) {
                logger.debug(strings[135]);
                return;
            }
        }

        try {
            logger.debug(strings[137] + zkProcess);
            ProcessUtil.kill(zkProcess.intValue(), null, PathFinder.getPathToPkillExe());
            if (findProcessId() == null) {
                return;
            }

            logger.debug(strings[138] + zkProcess + strings[133]);
            Spark.killProcess(findProcessId(), strings[136]);
            if (findProcessId() == null) {
                return;
            }
            logger.debug(strings[134] + findProcessId() + strings[132]);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uses a short client (1-second session, 500 ms connection timeout, one retry after 500 ms),
     * creates the node with parents when the checked path is missing, and writes the stored
     * service state as UTF-8; it then sleeps one second before the client is closed. Every failure
     * is only logged.
     */
    private void updateStatusNode() {
        try {
            String server = getLocalConnectString();
            try (CuratorFramework curator = cfcFactory.newClient(server, 1000, 500, new RetryNTimes(1, 500), null)) {
                curator.start();

                if (curator.checkExists().forPath(strings[19]) == null) {

                    curator.create().creatingParentsIfNeeded().forPath(strings[17]);
                }

                logger.debug(strings[18]);
                curator.setData().forPath(strings[16], getConfigState().toString().getBytes(StandardCharsets.UTF_8));
                Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            }
        }

        catch (Throwable e) {
            logger.debug(e);
        }
    }

    private boolean isLogStdoutToFile() {
        JSONObject params = config.getJSONObject(strings[143]);

        if (params.has(strings[141])) {
            return params.getBoolean(strings[142]);
        }

        return false;
    }

    /**
     * Decrypts the stored password; on a JSONException it calls toJSON, which adds a new encrypted
     * random UUID password when none exists, and reads again. A second JSONException propagates to
     * the caller.
     */
    public String getPassword() {
        String decryptedPassword;
        try {
            decryptedPassword = new Cryptographer()
                    .decryptWithPrefix(config.getJSONObject(strings[35]).getString(strings[38]));
        } catch (JSONException jEx) {
            logger.debug(jEx);
            toJSON();
            decryptedPassword = new Cryptographer()
                    .decryptWithPrefix(config.getJSONObject(strings[36]).getString(strings[37]));
        }
        return decryptedPassword;
    }

    private String getLocalConnectString() {

        return AGSIPUtil.getFQLocalHost() + "" + getClientConnectPort();
    }

    /**
     * True only when a connection is made within one second and an existence check on strings[82]
     * succeeds; any failure in between gives false.
     */
    private boolean isServerReachable() {

        try {
            String server = getLocalConnectString();
            try (CuratorFramework curator = cfcFactory.newClient(server, 1000, 500, new RetryNTimes(1, 500), null)) {
                curator.start();
                try {
                    curator.blockUntilConnected(1, TimeUnit.SECONDS);

                    curator.checkExists().forPath(strings[82]);

                } catch (Throwable t1) {
                    return false;
                }

                return true;
            }
        } catch (Throwable e) {
            logger.debug(e);
        }

        return false;
    }

    @Override
    public State stop() throws AdminException {
        // Unlike start, this waits for the lock, so a stop issued during a start runs once the
        // start has finished.
        lock.lock();

        try {
            // Release the curators and the listener, then kill any process that is left
            logger.debug(getClass().getSimpleName() + strings[103]);
            // Records whether releasing clients, writing the status node or stopping the listener
            // threw; both outcomes end with the same lookup-and-kill step.
            boolean failed = false;
            try {
                cfcFactory.releaseAllCurators();

                // The status node is written only while the local server still answers, before the
                // listener is stopped and the process killed.
                if (isServerReachable()) {
                    updateStatusNode();
                }

                if (connectionsListener != null) {
                    logger.debug(strings[109]);
                    connectionsListener.stopMonitoring();
                    logger.debug(strings[105]);
                    connectionsListener = null;
                }

            } catch (Throwable e1) {
                failed = true;
                // This nested handler runs only if logging the first error itself throws; it kills
                // the process and rethrows that logging error.
                try {
                    logger.debug(e1);
                } catch (Throwable e2) {
                    logger.debug(strings[99]);
                    Integer procId = findProcessId();
                    logger.debug(strings[100] + procId);
                    if (procId != null) {
                        logger.debug(strings[102]);

                        try {
                            killZooKeeperProcess(procId);
                        } catch (Throwable kEx) {
                            logger.debug(kEx);
                        }

                        logger.debug(strings[106]);
                    }
                    throw e2;
                }
            }

            // Errors from killZooKeeperProcess in either branch are logged and not rethrown, so
            // the final state is decided by the process check below.
            if (failed) {
                logger.debug(strings[108]);
                Integer procId = findProcessId();
                logger.debug(strings[110] + procId);
                if (procId != null) {
                    logger.debug(strings[98]);

                    try {
                        killZooKeeperProcess(procId);
                    } catch (Throwable kEx) {
                        logger.debug(kEx);
                    }

                    logger.debug(strings[111]);
                }
            } else {
                logger.debug(strings[101]);
                Integer procId = findProcessId();
                logger.debug(strings[107] + procId);

                if (procId != null) {
                    logger.debug(strings[112]);
                    try {
                        killZooKeeperProcess(procId);
                    } catch (Throwable reEx) {
                        logger.debug(reEx);
                    }

                    logger.debug(strings[104]);
                }
            }

            // STOPPED only when no matching process remains after the kill; otherwise the caller
            // gets STOPPING.
            if (findProcessId() == null) {
                return State.STOPPED;
            }
            return State.STOPPING;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public State status() throws AdminException {
        State zkState = State.UNKNOWN;

        // Check whether the java process is up
        if (findProcessId() != null) {
            // Check whether the server is started
            try {
                try (CuratorFramework curator = cfcFactory.newClient(
                        AGSIPUtil.getFQLocalHost() + "" + getClientConnectPort(), 10 * 1000, 30 * 1000,
                        new RetryOneTime(1000), null)) {
                    curator.start();

                    curator.checkExists().forPath(strings[113]);
                    zkState = State.STARTED;
                }

            } catch (Throwable e) {
                logger.debug(e);
                zkState = State.UNKNOWN;
            }

        } else {
            zkState = State.STOPPED;
        }

        return zkState;
    }

    public static String createConnectionString(int clientConnectPort) throws AdminException {

        return buildConnectionString(clientConnectPort, true);
    }

    /**
     * Appends name:port for each available server machine name in the set's iteration order, with
     * a separator between entries; for machines A and B and port 2181 the parts are A:2181 and
     * B:2181. With includeLocal false the local name is left out, and an empty machine set yields
     * an empty string.
     */
    private static String buildConnectionString(int port, boolean includeLocal) throws AdminException {
        SiteManager siteManager = SiteManager.getInstance();
        String machineName = getLocalMachineName();
        Set<String> localServerNames = siteManager.getServerMachineManager().getAvailableServerMachines().keySet();

        StringBuilder connectionString = new StringBuilder();
        for (String name : localServerNames) {
            // Leave out the local machine from the connection string if the flag is off
            if (!includeLocal && name.equals(machineName)) {
                continue;
            }

            if (connectionString.length() > 0) {
                // Separate the servers
                connectionString.append("");
            }
            connectionString.append(name).append(':').append(port);
        }

        return connectionString.toString();
    }

    /**
     * Both keys must be present; a missing one makes toJSON rewrite the connection settings.
     */
    private boolean hasRequiredKeys(JSONObject jsonObject) {
        if (!jsonObject.has(strings[81])) {
            return false;
        }

        if (!jsonObject.has(strings[80])) {
            return false;
        }

        return true;
    }

    @Override
    public JSONObject toJSON(Object... args) {
        try {
            JSONObject proto2BUpdated = config.getJSONObject(strings[84]);
            String properConnectString = createConnectionString(proto2BUpdated.getInt(strings[88]));

            /*
             * If connect string is found and it does not match what we expect, or the piece of required config is not
             * complete, we fix it
             */
            if (properConnectString.length() > 0) {
                if (!properConnectString.equals(proto2BUpdated.getString(strings[89]))
                        || !hasRequiredKeys(proto2BUpdated)
                        || (!proto2BUpdated.has(strings[94])
                        || !strings[93].equals(proto2BUpdated.getString(strings[90])))) {
                    // Fill in the values
                    proto2BUpdated.put(strings[91], properConnectString);
                    proto2BUpdated.put(strings[95], getPeerPort());
                    proto2BUpdated.put(strings[92], getLeaderElectionPort());
                    proto2BUpdated.put(strings[87], strings[96]);

                    if (!proto2BUpdated.has(strings[86])) {
                        proto2BUpdated.put(strings[97],
                                new Cryptographer().encryptWithPrefix(UUID.randomUUID().toString()));
                    }

                    // The service is saved to the config store before the updated object is put
                    // back into config.
                    SiteManager.getInstance().getConfigStore()
                            .putPlatformService(PlatformServiceFactory.getInstance().create(config));
                    config.put(strings[85], proto2BUpdated);
                }
            }
        } catch (Throwable t) {
            logger.debug(t);
        }

        return config;
    }

    public ZooKeeperConnectionsListener getConnectionsListener() {
        return connectionsListener;
    }

    /**
     * Deletes the whole base config directory, which holds the data directory and both config
     * files.
     */
    public static boolean removeZKBaseConfigDir() {
        return FileUtil.deleteDir(baseConfigDir.toString());
    }

    /**
     * Rewrites the file named by a path property in the main config so it holds a single server
     * line: the first numbered entry, counting keys from 1 up until one is missing, whose value
     * contains the local machine name ignoring case, keeps its number; for example, if entry 2
     * matches, the line uses i = 2. When none matches, a line for the local host with the default
     * ports is written and the id file in the data directory is recreated.
     */
    public static void update350ConfigFiles() {
        if (!Files.exists(configFilePath)) {
            // Nothing to update
            return;
        }

        try (InputStream is = Files.newInputStream(configFilePath)) {
            Properties configFile350 = new Properties();
            configFile350.load(is);
            String configPath = configFile350.getProperty(strings[5], "");
            // A missing or empty path property means there is nothing to convert.
            if (!configPath.equals("")) {
                Path configPath350 = Paths.get(configPath);
                if (Files.exists(configPath350)) {
                    Properties config350 = new Properties();
                    try (InputStream config350Is = Files.newInputStream(configPath350)) {
                        config350.load(config350Is);
                    }

                    // The old file is deleted first because newOutputStream with only CREATE does
                    // not truncate, so old bytes past the new content would otherwise remain.
                    Files.delete(configPath350);

                    try(OutputStream configFileOs = Files.newOutputStream(configPath350, StandardOpenOption.CREATE);
                        OutputStreamWriter configFileWriter = new OutputStreamWriter(configFileOs)) {
                        int i = 1;
                        String servers = strings[6] + i;
                        boolean foundLocal = false;

                        String localHost = ServerMachineConfigurator.getServerMachineConfig().getMachineName()
                                .toUpperCase();
                        String serverName;

                        while ((serverName = config350.getProperty(servers)) != null) {
                            if (serverName.toUpperCase().contains(localHost)) {
                                String targetConfigLine = strings[12] + i + ""
                                        + config350.getProperty(servers) + strings[9];
                                configFileWriter.write(targetConfigLine);
                                foundLocal = true;
                                // Only the first matching entry is written; later entries are not
                                // read.
                                break;
                            }

                            i++;
                            servers = strings[10] + i;
                        }

                        if (!foundLocal) {
                            configFileWriter.write(strings[7] + AGSIPUtil.getFQLocalHost() + "" + DEFAULT_PEER_PORT +
                                    "" + DEFAULT_LEADER_ELECTION_PORT + strings[8] + DEFAULT_CLIENT_PORT + strings[11]);
                            Path myId350File = Paths.get(dataDir.toString(), strings[4]);
                            // The id file is deleted and recreated so the write starts from an
                            // empty file.
                            if (Files.exists(myId350File)) {
                                Files.delete(myId350File);
                            }
                            Files.write(myId350File, "".getBytes(), StandardOpenOption.CREATE);
                        }
                    }
                }

            }

        } catch (Throwable e) {
            // Any failure is only logged, so callers cannot tell whether the conversion happened.
            logger.debug(e);
        }
    }
}
