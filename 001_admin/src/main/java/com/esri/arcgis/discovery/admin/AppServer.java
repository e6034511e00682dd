package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AppServerUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AppServer {

    /**
     * Creates the singleton and the instance
     */
    public static class AppServerHolder {
        private final static String geronimoTypeName = decode("", new int[] { 1, 9, 44, 117, 23 });
        protected static AppServer INSTANCE = null;
        protected static boolean isAppServerGeronimo = false;

        private static Logger logger = null;
        static {
            logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                    PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
            init();
        }

        /**
         * Initializes the app server instance, Geronimo or Rediscovery
         */
        public static void init() {
        	String serverType = null;
            try {
                if (!SiteManager.getInstance().isSiteReady()) {
                    INSTANCE = new RediscoveryAppServer();
                    isAppServerGeronimo = false;
                    return;
                }
                serverType = AppServerUtil.getAppServerInfoFromConfigStore();
                if (StringUtils.isBlank(serverType)) {
                	INSTANCE = new RediscoveryAppServer();
                    isAppServerGeronimo = false;
                    return;
                }
                if (serverType.equalsIgnoreCase(geronimoTypeName)) {
                    INSTANCE = new GeronimoAppServer();
                    isAppServerGeronimo = true;
                    return;
                }
                INSTANCE = new RediscoveryAppServer();
                isAppServerGeronimo = false;
            }
            catch (Exception e) {
                logger.debug(e);
                INSTANCE = new RediscoveryAppServer();
                isAppServerGeronimo = false;
            }
        }
    } // end static AppServerHolder 

    /**
     * Flag set when running in test mode
     */
    public volatile boolean runningInTestMode = false;

    protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON = decode("", new int[] { 106, 112, 106, 12, 84 });
    protected static final String CLASS_GP_SERVER_BEAN = decode("", new int[] { 106, 112, 106, 12, 84 });
    protected static final String CLASS_GP_SERVER_SYNC_BEAN = decode("", new int[] { 106, 112, 106, 12, 84 });
    protected static final String CLASS_GENERIC_SERVER_BEAN = decode("", new int[] { 106, 112, 106, 12, 84 });
    protected static final String CLASS_GP_JOB_EXECUTOR_MDB = decode("", new int[] { 106, 112, 106, 12, 84 });
    private static final String[] classNames = new String[] { decode("", new int[] { 106, 112, 106, 12, 84 }),
            decode("", new int[] { 106, 112, 106, 12, 84 }), decode("", new int[] { 106, 112, 106, 12, 84 }) };

    protected static Object lock = new Object();
    protected static AppServer appServer = null;

    /**
     * Decodes an obfuscated string literal by XOR-ing each char with the key, cycling over five key values
     */
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Gets the singleton instance of the app server
     */
    public static AppServer getInstance() throws Exception {
        return AppServerHolder.INSTANCE;
    }

    /**
     * Checks if the app server is Geronimo
     */
    public static boolean isAppServerGeronimo() {
        return AppServerHolder.isAppServerGeronimo;
    }

    public static void initialize() {
        AppServerHolder.init();
    }

    /**
     * Get all of the port types that an app server would use when assigning a machine for a new service
     */
    public abstract Set<String> getAllPortNames();

    /**
     * Assign ports for given port types
     * 
     * @param proposedPorts - The proposed ports by port type
     *   
     * @param serverStartingPort - The app server starting point for port increment
     *   
     * @param serviceInstanceIncrement - Spacing for port assignment for a service block
     */
    public abstract Map<String, Integer> assignPorts(final Map<String, Integer> proposedPorts, 
            final int serverStartingPort, final int serviceInstanceIncrement) throws Exception;

    /**
     * Configure a dedicated app server
     * 
     * @param servermachineconfig - The config to base the config on
     * @param user - The admin user
     * @param password - The admin password
     */
    public abstract void configure(final ServerMachineConfig servermachineconfig, 
            final String user, final String password) throws Exception;

    /**
     * Set up security for the app server
     */
    public abstract void setupSecurity(final String username, 
            final String password) throws Exception;

    /**
     * Generate the environment properties required for an EJB lookup
     * 
     * @param cluster - The cluster config
     * @param serversToLookupEJBOn - The servers to look up the EJB on
     */
    public abstract Properties getEJBLookupProperties(Cluster cluster, 
            List<ServerMachineConfig> serversToLookupEJBOn) throws Exception;

    /**
     * Setup the joining of a list of machines to a cluster
     * 
     * @param cluster - The cluster config
     * @param servermachineconfig - The list of machines
     */
    public abstract void joinCluster(Cluster cluster, ServerMachineConfig servermachineconfig[], 
            String oldMachineName, String newMachineName) throws Exception;

    /**
     * Delete this machine as part of removing it from a cluster
     * 
     * @param clusterName - Cluster name
     * @param machineName - Machine name
     */
    public abstract void delete(final String clusterName, final String machineName) throws Exception;

    /**
     * Starts the local application server if it is not already started
     */
    public abstract void start(final String clusterName, final String machineName, 
            final long timeout) throws Exception;

    /**
     * Stops the local application server if it is running
     */
    public abstract void stop(final String clusterName, final String machineName, 
            final long timeout) throws Exception;

    /**
     * Check to determine the state of the local application server
     */
    public abstract boolean isStarted(final String clusterName, final String machineName) throws Exception;

    /**
     * Check to determine the state of the application server on a machine
     */
    public abstract boolean isStartedOnMachine(final String clusterName, final String fromMachine, 
            final ServerMachineConfig serverMachine) throws Exception;

    /**
     * Bundle a service into an archive
     */
    public abstract byte[] createServiceArchive(final String clusterName, final Service service) throws Exception;

    /**
     * Deploy a service archive
     */
    public abstract void deployService(final String clusterName, final String instance, 
            final String moduleName, final InputStream inputStream, final boolean isPrivateModule) throws Exception;

    /**
     * Undeploy a pre-existing deployed service
     */
    public abstract void undeployService(final String clusterName, final String instance, final String serviceFullName) throws Exception;

    /**
     * For the specified service, check if the service is started or stopped and if started, the number of instances running
     */
    public abstract int isServiceStarted(final String clusterName, final String instance, 
            final String machineName, final String serviceFullName, final String typeName) throws Exception;

    /**
     * For the specified service, check if the service is started or stopped and if started, the number of instances running
     */
    public abstract int isServiceStartedOnMachine(final String clusterName, final String instance, 
            final String machineName, final String serviceFullName, final String typeName, 
            final ServerMachineConfig serverMachine) throws Exception;

    /**
     * Get the service stats for a service
     */
    public abstract ServiceStatInfo getServiceStats(final String clusterName, final String instance, 
            final String machineName, final String serviceFullName, final String typeName) throws Exception;

    /**
     * Get the service stats for a service
     */
    public abstract ServiceStatInfo getServiceStatsOnMachine(final String clusterName, final String instance, 
            final String machineName, final String serviceFullName, final String typeName, 
            final ServerMachineConfig machine) throws Exception;

    /**
     * clean all services on a particular machine
     */
    public abstract void cleanAllServices(final String clusterName, final String cleanOnMachineName) throws Exception;

    /**
     * handle service request
     */
    public abstract Response handleRequest(final String clusterName, final String machineName, 
            final String destServiceName, final Request request) throws Exception;

    /**
     * handle service request
     */
    public abstract Response handleRequestNoWait(final String clusterName, final String machineName, 
            final String destServiceName, final Request request) throws Exception;

    /**
     * handle catalog (service manager) request
     */
    public abstract Response handleCatalogRequest(final Request catalogRequest) throws Exception;

    /**
     * initialize all services
     */
    public abstract void initializeAllServices() throws Exception;

    /**
     * Gets the class name for service type.
     * 
     * @param service the service
     * @return the class name for service type
     */
    protected static String getClassNameForServiceType(final Service service) {
        Args.checkForNull(service);
        if (service.getType().equalsIgnoreCase(classNames[0]))
            return classNames[2];
        return classNames[1];
    }
}
