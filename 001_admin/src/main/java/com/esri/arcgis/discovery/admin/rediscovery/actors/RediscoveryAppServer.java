/*
 * Adapts the AppServer contract to an Akka actor system that runs in-process. start creates one
 * AkkaAppServerActor, and the deploy, undeploy, local statistics, initialize, cleanup and request
 * methods send it a Message with Patterns.ask, then block on Await.result with a timeout set per
 * operation. Replies are checked by MessageType: a MANAGEMENT_RESPONSE whose status is FAILED, an
 * EXCEPTION message or an unexpected reply type becomes a thrown exception. Configuration,
 * security, EJB lookup properties, archive creation and undeploy cleanup go to a GeronimoAppServer
 * delegate, and its failures are only logged. Two concurrent maps cache service configurations and
 * the name each service executes under. The actor-based methods need start to have run first,
 * because actorRef is assigned only there.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.GeronimoAppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse.ResponseStatus;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Holds the running flag, the actor handles and the caches per instance. running is volatile so
 * that isStarted on any thread sees the value last written by start or stop.
 */
public class RediscoveryAppServer extends AppServer {

    /**
     * Created by start and terminated by stop; stop skips termination while it is still null.
     */
    private ActorSystem actorSystem;
    /**
     * The single actor that receives every management, service and catalog message; it is null
     * until start has run.
     */
    private ActorRef actorRef;
    private volatile boolean running = false;
    /**
     * Service configurations keyed by fully qualified name. deployService adds entries under the
     * classic name form and resolveServiceName adds them under the buildFQServiceName form. The
     * request handlers read the latter form to compute their timeouts.
     */
    private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    /**
     * Maps a fully qualified service name to the name its requests execute under. The two names
     * are equal unless resolveServiceName finds a matching provider configuration. When an entry
     * exists here and in services, resolveServiceName skips reloading.
     */
    private Map<String, String> serviceNames = new ConcurrentHashMap<String, String>();

    /**
     * Server logger built from the default log, etc and stats directories; most failures swallowed
     * below are reported here only at debug level.
     */
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    /**
     * Delegate for the Geronimo-based operations; it stays null if its constructor throws, and
     * every delegating call below sits inside a catch that logs the failure.
     */
    private GeronimoAppServer geronimoServer = null;

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "" });

    /**
     * Returns a new array of the same length in which each character of each entry is XORed with a
     * key chosen by its index modulo 5, cycling 23, 12, 113, 16, 18. For example, the character at
     * index 7 gives remainder 2 and so uses key 113. Each result is interned, so equal decoded
     * entries share one String instance.
     */
    private static String[] decodeStrings(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key repeats every five characters, so indexes 0, 5 and 10 all use key 23.
                switch (j % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 18;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Builds the Geronimo delegate; a failure is logged and leaves geronimoServer null instead of
     * failing construction.
     */
    public RediscoveryAppServer() {
        try {
            geronimoServer = new GeronimoAppServer();
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /**
     * Builds a new mutable set from four entries of the decoded table on each call, so callers may
     * change it without affecting later calls.
     */
    @Override
    public Set<String> getAllPortNames() {
        Set<String> portNames = new HashSet<String>();
        portNames.add(STRINGS[35]);
        portNames.add(STRINGS[37]);
        portNames.add(STRINGS[34]);
        portNames.add(STRINGS[36]);
        return portNames;
    }

    /**
     * Reserves no ports: the preferences and bounds are ignored and an empty map comes back.
     */
    @Override
    public Map<String, Integer> assignPorts(Map<String, Integer> portPreferenceMap, int machineReservedPortLowerBound,
            int machineReservedPortUpperBound) throws Exception {
        return new HashMap<String, Integer>();
    }

    /**
     * Any exception from the delegate is logged and not rethrown, so callers return normally even
     * when configuration fails.
     */
    @Override
    public void configure(ServerMachineConfig serverMachineConfig, String username, String password)
            throws Exception {
        try {
            geronimoServer.configure(serverMachineConfig, username, password);
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /**
     * Same swallow-and-log rule as configure: a failed security setup is not reported to the
     * caller.
     */
    @Override
    public void setupSecurity(String username, String password) throws Exception {
        try {
            geronimoServer.setupSecurity(username, password);
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /**
     * Returns the delegate's properties, or an empty Properties object when the delegate throws.
     */
    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines)
            throws Exception {
        try {
            return geronimoServer.getEJBLookupProperties(cluster, machines);
        } catch (Exception e) {
            logger.debug(e);
            return new Properties();
        }
    }

    /**
     * Starts from a zero-length array, so a failing delegate yields an empty archive instead of an
     * exception.
     */
    @Override
    public byte[] createServiceArchive(String folderName, Service serviceConfiguration)
            throws Exception {
        byte[] archive = new byte[0];
        try {
            archive = geronimoServer.createServiceArchive(folderName, serviceConfiguration);
        } catch (Exception e) {
            logger.debug(e);
        }
        return archive;
    }

    
    /**
     * Joining a cluster needs no work here; the method returns immediately.
     */
    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] serverMachineConfig, String user, String password)
            throws Exception {
    }

    /**
     * Does nothing and returns normally.
     */
    @Override
    public void delete(String user, String password) throws Exception {
    }

    
    /**
     * Creates the actor system and the single application-server actor, marks the server running,
     * then clears the EJB running table in the runtime directory. A call made while already
     * running returns after the debug log and creates no second actor system. A failed table
     * cleanup is only logged, so start still succeeds.
     */
    @Override
    public void start(String username, String password, long timeout) throws Exception {
        try {
            logger.debug(STRINGS[9]);
            if (running) {
                return;
            }
        } catch (Exception e) {
            throw e;
        }
        
        this.actorSystem = ActorSystem.create(STRINGS[8]);
        this.actorRef = this.actorSystem.actorOf(Props.create(AkkaAppServerActor.class), STRINGS[7]);
        // Set only after actorRef is assigned, so isStarted reports true only once there is an
        // actor to ask.
        this.running = true;   
        
        try {
            EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    
    /**
     * Terminates the actor system and clears running. Exceptions from terminate are logged, not
     * rethrown. Because the early return still passes through finally, ArcSOC processes are killed
     * and the EJB running table is cleaned on every call, even when the server was not running.
     */
    @Override
    public void stop(String username, String password, long timeout) throws Exception {
        try {
            logger.debug(STRINGS[29]);
            if (!running) {
                return;
            }
            try {
                if (actorSystem != null) {
                    actorSystem.terminate();
                }
            } catch (Exception e) {
                throw e;
            }
            // Reached only if terminate did not throw; otherwise running stays true and the outer
            // catch logs the exception.
            this.running = false;
        } catch (Exception e) {
            logger.debug(e);
        } finally {
            try {
                ArcSOCManager arcSOCManager = new ArcSOCManager();
                arcSOCManager.killArcSOCProcesses(30);
                EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
            } catch (Exception e) {
                logger.debug(e);
            }
        }
    }

    /**
     * Reports the local flag only; the actor is not queried.
     */
    @Override
    public boolean isStarted(String username, String password) throws Exception {
        return this.running;
    }

    /**
     * For the local host, matched case-insensitively against the fully qualified local host name,
     * the answer comes from the running flag. For any other machine, the method calls that
     * machine's admin URL with a freshly generated admin token. machine must be non-null.
     */
    @Override
    public boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine)
            throws Exception {
        try {
            Args.checkForNull(new Object[] { machine });
            if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
                return this.running;
            }
        } catch (Exception e) {
            throw e;
        }
        // The token comes from the site's config store and is passed, together with the target
        // machine's admin URL, to AdminClient.
        String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
        AdminClient adminClient = new AdminClient(SiteManager.getInstance().getServerMachineManager()
                .getServerMachine(machine.getMachineName()).getAdminURL(), adminToken);
        return adminClient.isAppServerStartedOnMachine();

    }
    
    /**
     * On first deploy, the service configuration is cached under its classic name. The method then
     * asks the actor to start the service and waits up to 300 seconds. It returns normally only
     * when the reply is a MANAGEMENT_RESPONSE that did not fail and
     * GPJobExecutorSingleton.stateFlag is 0. An EXCEPTION reply is rethrown as it is, and every
     * other outcome ends in SERVICE_START_FAILED.
     */
    @Override
    public void deployService(String folder, String serviceName, String serviceType, InputStream archiveStream, boolean overwrite)
            throws Exception {
        Args.checkForNull(new Object[] { folder, serviceName, serviceType, overwrite });
        logger.debug(STRINGS[24] + serviceName);
        String classicName = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
        // A service already in the map is not reloaded, so a redeploy keeps the configuration
        // first cached under this name.
        if (!(services.containsKey(classicName))) {
            Service service = ServiceConfigurationWrapper.getService(folder, serviceName, serviceType);
            
            try {
                if (service == null) {
                    throw new RuntimeException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(classicName).message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            services.put(classicName, service);
        }
        
        // If no reply arrives within 300 seconds, Await.result throws a TimeoutException, which
        // reaches the caller unchanged.
        Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
        Message startResult = (Message) (Await.result(
                Patterns.ask(actorRef, Message.buildManagementRequest(folder, serviceName, serviceType, Resource.SERVICE, Event.START), timeout),
                timeout.duration()));

        if (startResult.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse) startResult.messageData;
            
            try {
                if (response.messageResponseStatus == ResponseStatus.FAILED) {
                    throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            // For any value other than 0, control falls through to the SERVICE_START_FAILED throw
            // below, even after a non-failed reply.
            if(GPJobExecutorSingleton.stateFlag == 0)
                return;
            
        } else if (startResult.type == MessageType.EXCEPTION) {
            throw (Exception) startResult.messageData;
        }
        
        // Reached for a non-zero stateFlag or for a reply of any other MessageType.
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }

    /**
     * Removes the cached configuration, then asks the actor to stop the service and waits up to
     * 300 seconds. A finally block always asks the Geronimo delegate to undeploy as well, logging
     * only the message if that fails. Success needs a MANAGEMENT_RESPONSE that did not fail and
     * stateFlag 0, as in deployService; failures carry the classic name in SERVICE_STOP_FAILED.
     */
    @Override
    public void undeployService(String folder, String serviceName, String serviceType) throws Exception {
        
        try {
            Args.checkForNull(new Object[] { folder, serviceName, serviceType });
            logger.debug(STRINGS[11] + serviceName);
            String classicName = ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
            // Removed before the stop request, so the cache entry is gone even when stopping
            // fails; serviceNames keeps its entry.
            services.remove(classicName);
            Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
            Message stopResult = (Message) (Await.result(
                    Patterns.ask(actorRef, Message.buildManagementRequest(folder, serviceName, serviceType, Resource.SERVICE, Event.STOP), timeout),
                    timeout.duration()));
            
            if (stopResult.type == MessageType.MANAGEMENT_RESPONSE) {
                ManagementResponse response = (ManagementResponse) stopResult.messageData;
                
                try {
                    if (response.messageResponseStatus == ResponseStatus.FAILED ) {
                        throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(classicName).message());
                    }
                } catch (Exception ex) {
                    throw ex;
                }
                
                if(GPJobExecutorSingleton.stateFlag == 0)
                    return;
            } else if (stopResult.type == MessageType.EXCEPTION) {
                throw (Exception) stopResult.messageData;
            }
            
            throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(classicName).message());
        } finally {
            try {
                geronimoServer.undeployService(folder, serviceName, serviceType);
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Returns the busy count plus the free count from local statistics; for example, 2 busy and 3
     * free give 5. It returns -1 when the stats are null or marked unavailable, and any exception
     * is logged and also turned into -1.
     */
    @Override
    public int isServiceStarted(String folder, String serviceName, String serviceType, String username, String password)
            throws Exception {
        try {
            ServiceStatInfo stats = this.getServiceStats(folder, serviceName, serviceType, username, password);
            try {
                if (stats == null || !stats.isStatisticsAvailable()) {
                    return -1;
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            return stats.getBusy() + stats.getFree();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return -1;
        }
    }

    /**
     * Same count as isServiceStarted, but for the given machine; exceptions become -1 without a
     * log entry.
     */
    @Override
    public int isServiceStartedOnMachine(String folder, String serviceName, String serviceType, String username,
            String password, ServerMachineConfig machine) throws Exception {
        try {
            ServiceStatInfo stats = this.getServiceStatsOnMachine(folder, serviceName, serviceType, username, password,
                    machine);
            try {
                if (stats == null || !stats.isStatisticsAvailable()) {
                    return -1;
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            return stats.getBusy() + stats.getFree();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Looks up this machine's configuration and delegates to getServiceStatsOnMachine. It throws
     * ADMIN_LOCAL_MACHINE_UNCONFIGURED, naming the local host, when no configuration exists.
     */
    @Override
    public ServiceStatInfo getServiceStats(String folder, String serviceName, String serviceType, String username, String password)
            throws Exception {
        Args.checkForNull(new Object[] { serviceName, serviceType, username, password });
        ServerMachineConfig machine = ServerMachineConfigurator.getServerMachineConfig();
        
        try {
            if (machine == null) {
                throw new Exception(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(AGSIPUtil.getFQLocalHost()).message());
            }
        } catch (Exception ex) {
            throw ex;
        }
        
        return this.getServiceStatsOnMachine(folder, serviceName, serviceType, username, password, machine);
    }

    /**
     * For the local machine, asks the actor for STATS with an 1800-second wait and copies seven
     * counters from the JSON reply into a ServiceStatInfo. For any other machine, the stats come
     * from that machine's admin endpoint. A failed status, a null JSON body, a non-management
     * reply or any exception inside the try returns stats marked unavailable for the requested
     * machine instead of an error.
     */
    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String folder, String serviceName, String serviceType, String username,
            String password, ServerMachineConfig machine) throws Exception {
        Args.checkForNull(new Object[] { serviceName, serviceType, username, password });
        
        try {
            // Any exception from building the classic name is handled by the catch below, which
            // returns unavailable stats.
            ServiceNameBuilder.buildClassicFQServiceName(folder, serviceName, serviceType);
            if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
                Timeout timeout = new Timeout(Duration.create(1800, TimeUnit.SECONDS));
                Message statsResult = (Message) (Await.result(
                        Patterns.ask(actorRef, Message.buildManagementRequest(folder, serviceName, serviceType, Resource.SERVICE, Event.STATS),
                                timeout), timeout.duration()));
                
                if (statsResult.type == MessageType.MANAGEMENT_RESPONSE) {
                    ManagementResponse response = (ManagementResponse) statsResult.messageData;
                    if (response.messageResponseStatus == ResponseStatus.FAILED) {
                        ServiceStatInfo stats = new ServiceStatInfo(folder, serviceName, serviceType);
                        stats.setMachineName(machine.getMachineName());
                        stats.setStatisticsAvailable(false);
                        return stats;
                    } else {
                        JSONObject jsonStats = (JSONObject) response.response;
                        if (jsonStats == null) {
                            ServiceStatInfo stats = new ServiceStatInfo(folder, serviceName, serviceType);
                            stats.setMachineName(machine.getMachineName());
                            stats.setStatisticsAvailable(false);
                            return stats;
                        } else {
                            ServiceStatInfo stats = new ServiceStatInfo(folder, serviceName, serviceType);
                            stats.setMachineName(machine.getMachineName());
                            stats.setMax(jsonStats.getInt(STRINGS[5]));
                            stats.setBusy(jsonStats.getInt(STRINGS[3]));
                            stats.setFree(jsonStats.getInt(STRINGS[6]));
                            stats.setNotCreated(jsonStats.getInt(STRINGS[0]));
                            stats.setInitializing(jsonStats.getInt(STRINGS[4]));
                            stats.setTransactions(jsonStats.getLong(STRINGS[1]));
                            stats.setTotalBusyTime(jsonStats.getLong(STRINGS[2]));
                            return stats;
                        }
                    }
                } else {
                    ServiceStatInfo stats = new ServiceStatInfo(folder, serviceName, serviceType);
                    stats.setMachineName(machine.getMachineName());
                    stats.setStatisticsAvailable(false);
                    return stats;
                }
            } else {
                // The remote call uses an admin token generated from the server machine manager's
                // config store.
                AdminClient adminClient = new AdminClient(SiteManager.getInstance().getServerMachineManager()
                        .getServerMachine(machine.getMachineName()).getAdminURL(),
                        AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getServerMachineManager().getConfigStore()));
                return adminClient.getServiceStats(folder, serviceName, serviceType);
            }
        } catch (Exception e) {
            try {
                // IllegalArgumentException is not logged, but it still ends in the unavailable
                // stats returned below, like every other exception.
                if (!(e instanceof IllegalArgumentException)) {
                    logger.debug(e);
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            // The fallback names the requested machine, so callers can tell which machine's stats
            // were unavailable.
            ServiceStatInfo stats = new ServiceStatInfo(folder, serviceName, serviceType);
            stats.setMachineName(machine.getMachineName());
            stats.setStatisticsAvailable(false);
            return stats;
        }
    }

    /**
     * Sends INITIALIZE to Resource.SERVICES_MANAGER with no service identity filled in and waits
     * up to 3600 seconds. Unlike deployService, an EXCEPTION reply is not rethrown as it is. Any
     * reply other than a non-failed MANAGEMENT_RESPONSE with stateFlag 0 ends in
     * SERVICE_START_FAILED.
     */
    @Override
    public void initializeAllServices() throws Exception {
        logger.debug(STRINGS[10]);

        Timeout timeout = new Timeout(Duration.create(3600, TimeUnit.SECONDS));
        Message startResult = (Message) (Await.result(Patterns.ask(actorRef,
                Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.INITIALIZE), timeout), timeout.duration()));
        if (startResult.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse) startResult.messageData;
            
            try {
                if (response.messageResponseStatus == ResponseStatus.FAILED) {
                    throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            if(GPJobExecutorSingleton.stateFlag == 0)
                return;
        }
        
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }
    
    /**
     * Does nothing when the server is not running; otherwise sends STOP to the services manager
     * and waits up to 600 seconds. Success follows the same rule as initializeAllServices, and
     * every other outcome raises SERVICE_CLEANUP_FAILED.
     */
    @Override
    public void cleanAllServices(String username, String password) throws Exception {
        try {
            logger.debug(STRINGS[12]);
            if (!running) {
                return;
            }
        } catch (Exception e) {
            throw e;
        }
            
        Timeout timeout = new Timeout(Duration.create(600, TimeUnit.SECONDS));
        Message result = (Message) (Await.result(
                Patterns.ask(actorRef, Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.STOP), timeout),
                timeout.duration()));
        if (result.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse) result.messageData;
            
            try {
                if (response.messageResponseStatus == ResponseStatus.FAILED) {
                    throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
                }
            } catch (Exception ex) {
                throw ex;
            }
            
            if(GPJobExecutorSingleton.stateFlag == 0)
                return;
            
        }
        
        throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
    }

    
    /**
     * Resolves and caches the service, then sends a SERVICE_REQUEST addressed to its execution
     * name. It blocks once for the whole timeout: the service's max usage time plus max wait time,
     * in seconds, so 600 and 60 give 660 seconds. A SERVICE_RESPONSE yields its Response. An
     * EXCEPTION reply is rethrown with only its localized message, and other replies become
     * CANNOT_SERVICE_REQUEST.
     */
    @Override
    public Response handleRequestNoWait(String folder, String serviceName, String serviceType, Request rmiRequest)
            throws Exception {
        try {
            String fqServiceName = resolveServiceName(folder, serviceName, serviceType);
            logger.debug(STRINGS[28] + fqServiceName);
            Service service = services.get(fqServiceName);
            
            if (service == null) {
                throw new RuntimeException(STRINGS[27] + fqServiceName + STRINGS[26]);
            }
            // May differ from fqServiceName when resolveServiceName mapped the service to a
            // provider's execution name.
            String fqExecServiceName = serviceNames.get(fqServiceName);
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            Message serviceRequest = Message.buildServiceRequest(fqExecServiceName, rmiRequest, MessageType.SERVICE_REQUEST);
            Message serviceResult = (Message) (Await.result(Patterns.ask(actorRef, serviceRequest, timeout), timeout.duration()));
            if (serviceResult.type == MessageType.SERVICE_RESPONSE) {
                return ((ServiceResponse) serviceResult.messageData).response;
            } else {
                
                try {
                    if (serviceResult.type == MessageType.EXCEPTION) {
                        Exception exception = (Exception) serviceResult.messageData;
                        throw new Exception(exception.getLocalizedMessage());
                    }
                } catch (TimeoutException ex) {
                    throw ex;
                }
                
                throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
            }
        } catch (TimeoutException e) {
            logger.debug(e);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.message());
        } catch (Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }
    
    /**
     * Works like handleRequestNoWait but enforces two deadlines. First, the request's
     * waitTimeoutLatch must be released within the service's max wait time. Then the reply must
     * arrive within max usage plus max wait seconds. A missed first deadline clears
     * isMessageActive and surfaces as a TimeoutException carrying the wait message; a missed
     * second deadline becomes REQUEST_TIMED_OUT.
     */
    @Override
    public Response handleRequest(String folder, String serviceName, String serviceType, Request rmiRequest)
            throws Exception {
        try {
            String fqServiceName = resolveServiceName(folder, serviceName, serviceType);
            logger.debug(STRINGS[30] + fqServiceName);
            Service service = services.get(fqServiceName);
            
            if (service == null)
                throw new RuntimeException(STRINGS[31] + fqServiceName + STRINGS[33]);
            String fqExecServiceName = serviceNames.get(fqServiceName);
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            Message serviceRequest = Message.buildServiceRequest(fqExecServiceName, rmiRequest, MessageType.SERVICE_REQUEST);
            // The ask is sent before the latch wait, so the latch can be counted down while this
            // thread is waiting on it.
            Future<Object> futureResult = Patterns.ask(actorRef, serviceRequest, timeout);

            try {
                if (!serviceRequest.waitTimeoutLatch.await(service.getMaxWaitTime(), TimeUnit.SECONDS)) {
                    // Clears isMessageActive on the shared message object before giving up, so the
                    // flag shows that this caller stopped waiting.
                    serviceRequest.isMessageActive.set(false);
                    throw new WaitTimeoutException(STRINGS[32]);
                }
            } catch (WaitTimeoutException ex) {
                throw ex;
            }
            
            // The full timeout starts again here, counted after the latch wait, so with 60 seconds
            // of wait and 600 of usage the caller can block up to 60 plus 660, or 720 seconds.
            Message serviceResult = (Message) Await.result(futureResult, timeout.duration());

            if (serviceResult.type == MessageType.SERVICE_RESPONSE) {
                return ((ServiceResponse) serviceResult.messageData).response;
            } else {
                try {
                    if (serviceResult.type == MessageType.EXCEPTION) {
                        Exception exception = (Exception) serviceResult.messageData;
                        throw new Exception(exception.getLocalizedMessage());
                    }
                } catch (WaitTimeoutException ex) {
                    throw ex;
                }
                
                
                throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
            }
        } catch (WaitTimeoutException e) {
            logger.debug(e);
            throw new TimeoutException(e.getLocalizedMessage());
        } catch (TimeoutException e) {
            logger.debug(e);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.message());
        } catch (Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }

/**
 * Sends a CATALOG_REQUEST with no service name and waits 60 seconds. A CATALOG_RESPONSE yields its
 * Response. An EXCEPTION reply, any other reply type and any failure, including a timeout, are
 * logged and wrapped in a new Exception.
 */
@Override
    public Response handleCatalogRequest(Request request) throws Exception {
        try {
            logger.debug(STRINGS[25]);
            Timeout timeout = new Timeout(Duration.create(60, TimeUnit.SECONDS));
            Message serviceRequest = Message.buildServiceRequest("", request, MessageType.CATALOG_REQUEST);
            Message serviceResult = (Message) (Await.result(Patterns.ask(actorRef, serviceRequest, timeout), timeout.duration()));
            if (serviceResult.type == MessageType.CATALOG_RESPONSE)
                return ((ServiceResponse) serviceResult.messageData).response;

            try {
                if (serviceResult.type == MessageType.EXCEPTION) {
                    Exception exception = (Exception) serviceResult.messageData;
                    throw new Exception(exception.getLocalizedMessage());
                }
            } catch (Exception ex) {
                throw ex;
            }

            throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch (Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }

    /**
     * Returns the fully qualified name after making sure both caches hold it. A name present in
     * both maps is returned at once. Otherwise the configuration is loaded, an unknown service
     * throws, and the execution name defaults to the same fully qualified name. An execution name
     * is built from property values only for a provider whose type matches the table entry and
     * whose properties contain all three checked keys.
     */
    private String resolveServiceName(String folder, String serviceName, String serviceType) throws Exception {
        String fqServiceName = ServiceNameBuilder.buildFQServiceName(folder, serviceName, serviceType);

        try {
            if (services.containsKey(fqServiceName) && serviceNames.containsKey(fqServiceName))
                return fqServiceName;
        } catch (Exception ex) {
            throw ex;
        }
        
        String fqExecServiceName = fqServiceName;
        Service rService = ServiceConfigurationWrapper.getService(folder, serviceName, serviceType);
        
        try {
            if (rService == null) {
                throw new RuntimeException(STRINGS[16] + fqServiceName + STRINGS[21]);
            }
        } catch (Exception ex) {
            throw ex;
        }
        
        String provider = rService.getProvider();
        
        try {
            // Without a provider, the service executes under its own fully qualified name.
            if ((provider == null) || (provider.isEmpty())) {
                services.put(fqServiceName, rService);
                serviceNames.put(fqServiceName, fqExecServiceName);
                return fqServiceName;
            }
        } catch (Exception ex) {
            throw ex;
        }
        
        // Provider details come from the TypeManager obtained for this provider name. A null
        // providerInfo keeps the default execution name.
        TypeManager typeManager = TypeManager.getTypeManager(provider);
        ProviderInfo providerInfo = typeManager.getProviderInfo(provider);
        
        // Services backed by a provider port are executed under the provider's own service name
        if ((providerInfo != null) && (providerInfo.getProviderType() != null)
                && (providerInfo.getProviderType().equalsIgnoreCase(STRINGS[13]))) {
            Map<?, ?> properties = providerInfo.getProperties();

            if ((properties != null) && (properties.containsKey(STRINGS[22])) && (properties.containsKey(STRINGS[17]))
                    && (properties.containsKey(STRINGS[20]))) {
                fqExecServiceName = ServiceNameBuilder.buildFQServiceName((String) properties.get(STRINGS[18]),
                        (String) properties.get(STRINGS[23]), (String) properties.get(STRINGS[14]));
                logger.debug(STRINGS[19] + fqServiceName + STRINGS[15] + fqExecServiceName);
            }
        }
        
        // The two maps get separate puts, so another thread can briefly find the service in only
        // one of them; resolveServiceName treats that as a miss and resolves again.
        services.put(fqServiceName, rService);
        serviceNames.put(fqServiceName, fqExecServiceName);
        return fqServiceName;
    }

    /**
     * Private signal for an expired wait latch. handleRequest alone throws it and converts it to
     * TimeoutException before returning, so it does not leave this class.
     */
    private class WaitTimeoutException extends Exception {
        public WaitTimeoutException(String s) {
            super(s);
        }
    }
}
