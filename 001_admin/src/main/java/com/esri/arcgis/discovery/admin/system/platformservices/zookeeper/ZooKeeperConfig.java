package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.data.Stat;

/**
 * The configuration of this machine's ZooKeeper server, in ZooKeeper's own files: the static
 * settings (with the data folder and the dynamic configuration file), the dynamic configuration
 * (the ensemble, one {@code server.<id>=<host>:<peer port>:<leader port>:<role>;<client port>} line
 * a member) and the server id in the data folder. It also reconfigures the server when the
 * connections listener finds this machine out of the ensemble.
 */
public class ZooKeeperConfig {

    static final String SERVER = "server.";
    static final String MYID = "myid";
    static final String PARTICIPANT = "participant";
    static final String OBSERVER = "observer";
    static final String DYNAMIC_CONFIG_FILE = "dynamicConfigFile";
    static final String[] STATIC_SETTINGS = {"tickTime=2000", "initLimit=10", "syncLimit=5", "reconfigEnabled=true",
            "standaloneEnabled=false", "admin.enableServer=false"};

    private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    private final Path configFile;
    private final Path serverConfigFile;
    private final Path dataDir;
    private final int clientPort;
    private final ZooKeeper owner;
    private final String myMachineName;

    public ZooKeeperConfig(Path configFile, Path serverConfigFile, Path dataDir, int clientPort, ZooKeeper owner)
            throws UnknownHostException {
        this.configFile = configFile;
        this.serverConfigFile = serverConfigFile;
        this.dataDir = dataDir;
        this.clientPort = clientPort;
        this.owner = owner;
        this.myMachineName = AGSIPUtil.getFQLocalHost();
    }

    /**
     * Writes a new configuration: the static settings, an ensemble of this machine alone, and its
     * server id, which is its place among the site's machines by name, counted from 1.
     */
    public void createZooKeeperProperties() throws AdminException, IOException {
        int id = 1;
        for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
            if (machine.getMachineName().compareToIgnoreCase(myMachineName) < 0) {
                id++;
            }
        }
        write(dataDir.resolve(MYID), Integer.toString(id));
        writeStaticSettings();
        write(serverConfigFile, getMyConfigLine(true) + "\n");
    }

    /**
     * Writes the static settings again and renews this machine's line in the ensemble; the other
     * members are kept when asked, or else left out.
     */
    public void updateZooKeeperProperties(boolean keepEnsemble) throws IOException {
        String myPrefix = SERVER + getMyID() + "=";
        StringBuilder ensemble = new StringBuilder();
        if (keepEnsemble) {
            for (String line : readEnsemble().split("\n")) {
                if (line.startsWith(SERVER) && !line.startsWith(myPrefix)) {
                    ensemble.append(line).append("\n");
                }
            }
        }
        ensemble.append(getMyConfigLine(true)).append("\n");
        writeStaticSettings();
        write(serverConfigFile, ensemble.toString());
    }

    public String getMyMachineName() {
        return myMachineName;
    }

    /**
     * A client, not started yet, of the site's other machines, through which this machine joins
     * their ensemble; null when the site has no other machine or its machines cannot be read.
     */
    public CuratorFramework getExternalConnectionForReconfig() {
        StringBuilder connectString = new StringBuilder();
        try {
            for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
                if (!machine.getMachineName().equalsIgnoreCase(myMachineName)) {
                    connectString.append(connectString.length() > 0 ? "," : "").append(machine.getMachineName()).append(':')
                            .append(clientPort);
                }
            }
        } catch (AdminException e) {
            logger.debug(e);
            return null;
        }
        if (connectString.length() == 0) {
            return null;
        }
        return ZooKeeper.cfcFactory.newClient(connectString.toString(), 30 * 1000, 15 * 1000, new RetryNTimes(3, 1000),
                getPassword());
    }

    /** This machine's line in the ensemble, as a voting participant or else as an observer. */
    public String getMyConfigLine(boolean participant) throws IOException {
        return SERVER + getMyID() + "=" + myMachineName + ":" + owner.getPeerPort() + ":" + owner.getLeaderElectionPort() + ":"
                + (participant ? PARTICIPANT : OBSERVER) + ";" + clientPort;
    }

    /** Takes the next server id, for a join refused under the current one. */
    public void incrementMyid() throws IOException {
        write(dataDir.resolve(MYID), Integer.toString(getMyID() + 1));
    }

    public int getMyID() throws IOException {
        return Integer.parseInt(FileUtil.readFileAsString(dataDir.resolve(MYID).toString()).trim());
    }

    /** The members named by the {@code server.<id>=<host>:...} lines of an ensemble configuration. */
    public List<ZooKeeperMachineInfo> getMachineInfos(String config) {
        List<ZooKeeperMachineInfo> machines = new ArrayList<ZooKeeperMachineInfo>();
        for (String line : config.split("\n")) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.startsWith(SERVER) && equals > 0) {
                String address = line.substring(equals + 1);
                machines.add(new ZooKeeperMachineInfo(address.substring(0, address.indexOf(':') < 0 ? address.length()
                        : address.indexOf(':')), line.substring(SERVER.length(), equals)));
            }
        }
        return machines;
    }

    /** The machines of the ensemble in this machine's configuration. */
    public String[] getMachineNames() {
        List<String> names = new ArrayList<String>();
        try {
            for (ZooKeeperMachineInfo machine : getMachineInfos(readEnsemble())) {
                names.add(machine.getMachineName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names.toArray(new String[0]);
    }

    /** The client port of the ensemble's servers. */
    public int getPort() {
        return clientPort;
    }

    public String getPassword() {
        return owner.getPassword();
    }

    /** Writes the ensemble that this machine's server has now into the dynamic configuration file. */
    public void updateQuorumState() {
        try (CuratorFramework client = ZooKeeper.cfcFactory.newClient(myMachineName + ":" + clientPort, 1000, 1000,
                new RetryNTimes(1, 500), null)) {
            client.start();
            if (!client.blockUntilConnected(1, TimeUnit.SECONDS)) {
                return;
            }
            StringBuilder ensemble = new StringBuilder();
            for (String line : new String(client.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()),
                    StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith(SERVER)) {
                    ensemble.append(line).append("\n");
                }
            }
            write(serverConfigFile, ensemble.toString());
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /** Stops this machine's server before its configuration is made anew. */
    public void prepareReinitialize() {
        shutdown();
    }

    /** Makes this machine's configuration anew: an ensemble of this machine alone. */
    public void reinitialize() {
        try {
            createZooKeeperProperties();
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /** Starts this machine's server again, which joins the ensemble of the site's other machines. */
    public void completeReinitialize() {
        try {
            owner.startZooKeeperServer(this);
        } catch (AdminException e) {
            logger.debug(e);
        }
    }

    /** Stops this machine's server. */
    public void shutdown() {
        try {
            owner.killZooKeeperProcess(null);
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /** Keeps the ensemble that the server had when the monitoring stopped, for its next start. */
    public void updateStateAfterStop() {
        updateQuorumState();
    }

    /** The ensemble in the dynamic configuration file that the static settings name (the server moves it on a reconfiguration). */
    private String readEnsemble() throws IOException {
        Path ensembleFile = serverConfigFile;
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(configFile)) {
            settings.load(in);
        }
        String named = settings.getProperty(DYNAMIC_CONFIG_FILE);
        if (named != null && Files.exists(Paths.get(named))) {
            ensembleFile = Paths.get(named);
        }
        return FileUtil.readFileAsString(ensembleFile.toString());
    }

    private void writeStaticSettings() throws IOException {
        StringBuilder settings = new StringBuilder();
        for (String setting : STATIC_SETTINGS) {
            settings.append(setting).append("\n");
        }
        settings.append("dataDir=").append(dataDir.toAbsolutePath().toString().replace('\\', '/')).append("\n");
        settings.append(DYNAMIC_CONFIG_FILE).append("=").append(serverConfigFile.toAbsolutePath().toString().replace('\\', '/'))
                .append("\n");
        write(configFile, settings.toString());
    }

    private static void write(Path file, String content) throws IOException {
        FileUtil.writeStringToFile(file.toString(), content, true);
    }
}
