/*
 * Supervises the worker actors for one GP service on this node, keeping two pools of child actors
 * behind smallest-mailbox routers: a sync pool for job or synchronous requests and a proxy pool
 * for all other service requests. The constructor loads the service configuration and per-node
 * instance bounds. preStart creates the minimum children for each pool and, in one service mode, a
 * job executor singleton, which aroundPostStop shuts down. onReceive passes service requests to
 * routeServiceRequest, which grows a pool up to the per-node maximum when that pool's shared
 * ObjectPoolStats shows no free objects. It also answers stats requests and prunes children from
 * the routers when they report back or terminate.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GPServiceActor extends UntypedActor {

    /**
     * Akka Routers are immutable: addRoutee and removeRoutee return a new Router, so every change
     * must be assigned back to these fields or it is lost.
     */
    private Router syncRouter = null;
    private Router proxyRouter = null;

    /**
     * Read from the service configuration; the minimum is how many children each pool gets in
     * preStart, the maximum caps each router's size when routeServiceRequest grows it.
     */
    private int minInstancesPerNode = 0;
    private int maxInstancesPerNode = 0;

    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;

    private com.esri.arcgis.discovery.admin.services.Service service = null;

    private String fqServiceName = null;

    private GPJobExecutorSingleton executorSingleton = null;

    /**
     * Each stats object is passed to every child of its pool through Props, so the children update
     * the free-object counts that routeServiceRequest reads to decide on growth; stats management
     * replies report only syncStats.
     */
    private final ObjectPoolStats syncStats;
    private final ObjectPoolStats proxyStats;

    /**
     * Default used until the constructor replaces it with the configured service property;
     * preStart compares it case-insensitively to decide whether to create the job executor.
     */
    private String serviceMode = STRINGS[1];

    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    static {
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, so the keys repeat every
     * five characters; for example position 7 gives 7 % 5 = 2 and key 51. The result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    //========================================================================
    public GPServiceActor(String folderName, String serviceName, String serviceType) {
        super();

        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;

        // Incoming management requests are matched against this name, ignoring case.
        fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);

        try {
            service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
            // A missing configuration aborts construction; the catch below wraps this exception
            // again, so it reaches the caller as the cause of an outer RuntimeException.
            if (service == null) {
                String fqSerName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName,
                        serviceType);
                throw new RuntimeException(STRINGS[3] + fqSerName + STRINGS[0]);
            }

            serviceMode = service.getServiceProperty(STRINGS[2]);
            minInstancesPerNode = service.getMinInstancesPerNode();
            maxInstancesPerNode = service.getMaxInstancesPerNode();

            // Both pools share the same minimum and maximum bounds but keep separate counts.
            syncStats = new ObjectPoolStats(minInstancesPerNode, maxInstancesPerNode);
            proxyStats = new ObjectPoolStats(minInstancesPerNode, maxInstancesPerNode);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Each constructed actor increments a static counter while the site flag is on; this code
        // does no synchronization around it.
        if (SiteManager.stateFlagEnabled) {
            GPJobExecutorSingleton.stateFlag++;
        }
    }

    @Override
    public void preStart() throws Exception {
        logger.debug(STRINGS[14]);
        super.preStart();
        logger.debug(STRINGS[15] + fqServiceName + "");
        // Setup the default number of actor routees
        List<Routee> proxyRoutees = new ArrayList<Routee>();
        List<Routee> syncRoutees = new ArrayList<Routee>();
        for (int i = 0; i < minInstancesPerNode; i++) {
            ActorRef proxyActor = getContext().actorOf(Props.create(GPServerObjectProxyActor.class,
                    new Object[] {folderName, serviceName, serviceType, proxyStats, false}));
            ActorRef syncActor = getContext().actorOf(Props.create(GPServerObjectSyncActor.class,
                    new Object[] {folderName, serviceName, serviceType, syncStats, false}));

            // Watching makes Akka deliver Terminated when the child stops, which onReceive uses to
            // drop it from the routers.
            getContext().watch(proxyActor);
            getContext().watch(syncActor);

            proxyRoutees.add(new ActorRefRoutee(proxyActor));
            syncRoutees.add(new ActorRefRoutee(syncActor));
        }

        try {
            proxyRouter = new Router(new SmallestMailboxRoutingLogic(), proxyRoutees);
            syncRouter = new Router(new SmallestMailboxRoutingLogic(), syncRoutees);

            // The executor exists only in this mode; elsewhere it stays null, and aroundPostStop
            // checks for that before shutting down.
            if (this.serviceMode.equalsIgnoreCase(STRINGS[12])) {
                logger.debug(STRINGS[16] + fqServiceName);
                executorSingleton = new GPJobExecutorSingleton(folderName, serviceName);
                logger.debug(STRINGS[13] + fqServiceName);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void aroundPostStop() {
        try {
            logger.debug(STRINGS[17]);
            // The parent's stop handling runs before the executor is shut down.
            super.aroundPostStop();
            if (executorSingleton != null) {
                logger.debug(STRINGS[18] + fqServiceName);
                executorSingleton.shutdown();
                logger.debug(STRINGS[19] + fqServiceName);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        try {
            if (message instanceof Message) {
                Message contentObj = (Message) message;

                // Messages that are neither a Message nor a Terminated fall through both branches
                // and are ignored.
                switch (contentObj.type) {
                    case SERVICE_REQUEST:
                    case SERVICE_SYNC_REQUEST: {
                        routeServiceRequest(message);
                        break;
                    }
                    case MANAGEMENT_REQUEST: {
                        ManagementRequest mr = (ManagementRequest) contentObj.messageData;
                        String fqSName = ServiceNameBuilder.buildFQServiceName(mr.folderName, mr.serviceName, mr.serviceType);
                        ManagementRequest.Resource res = mr.resource;

                        ManagementRequest.Event event = mr.event;

                        // Only stats requests for this service are answered; other events for it get no reply
                        if (fqServiceName.equalsIgnoreCase(fqSName)) {
                            if (event != ManagementRequest.Event.STATS) {
                                return;
                            }
                            Message replyMessage = Message.buildManagementResponse(
                                    ManagementResponse.ResponseStatus.SUCCEEDED, syncStats.toJSON());
                            getSender().tell(replyMessage, getSelf());
                            break;
                        }
                        Message replyMessage = Message.buildManagementResponse(
                                ManagementResponse.ResponseStatus.FAILED, null);
                        getSender().tell(replyMessage, getSelf());
                        break;
                    }
                    case MANAGEMENT_RESPONSE: {
                        Object responseObj = ((ManagementResponse) contentObj.messageData).response;
                        if (!(responseObj instanceof String)) {
                            return;
                        }

                        String eventStr = (String) responseObj;
                        // The string a child sends back selects its pool: one value stops the
                        // sender and removes it from the sync router, another from the proxy
                        // router, and any other string is ignored. The later Terminated repeats
                        // the removal, which leaves the router unchanged.
                        if (eventStr.equalsIgnoreCase(STRINGS[11])) {
                            context().stop(getSender());
                            syncRouter = syncRouter.removeRoutee(getSender());
                        } else if (eventStr.equalsIgnoreCase(STRINGS[10])) {
                            context().stop(getSender());
                            proxyRouter = proxyRouter.removeRoutee(getSender());
                        }
                        break;
                    }
                    case EXCEPTION: {
                        Exception error = (Exception) contentObj.messageData;
                        logger.debug(error);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (message instanceof Terminated) {
                try {
                    // A terminated child belongs to only one pool, but removing it from both is
                    // harmless because removeRoutee leaves a router unchanged when the routee is
                    // absent.
                    syncRouter = syncRouter.removeRoutee(((Terminated) message).actor());
                    proxyRouter = proxyRouter.removeRoutee(((Terminated) message).actor());
                } catch (Exception e) {
                    logger.debug(e);
                }
            }
        } catch (Exception error) {
            throw error;
        }
    }

    private void routeServiceRequest(Object message) {
        logger.debug(STRINGS[8] + proxyRouter.routees().size());
        logger.debug(STRINGS[4] + syncRouter.routees().size());
        Request clientRequest = ((ServiceRequest) ((Message) message).messageData).request;
        Message.MessageType requestType = ((Message) message).type;
        try {
            // ExecuteJobRequest payloads and sync-typed messages go to the sync pool; everything
            // else goes to the proxy pool.
            if ((clientRequest instanceof ExecuteJobRequest)
                    || (requestType.equals(Message.MessageType.SERVICE_SYNC_REQUEST))) {
                // Growth happens only when no pooled object is free; for example, with a maximum
                // of 4 and 3 routees a new child is made, while with 4 the message is logged and
                // routed to an existing child, where it queues.
                if (syncStats.getFreeObjects() == 0) {
                    logger.debug(STRINGS[5] + syncRouter.routees().size());
                    int currentRoutees = syncRouter.routees().size();
                    if (currentRoutees < maxInstancesPerNode) {
                        ActorRef syncActor = getContext().actorOf(Props.create(GPServerObjectSyncActor.class,
                                new Object[] {folderName, serviceName, serviceType, syncStats, true}));
                        getContext().watch(syncActor);
                        syncRouter = syncRouter.addRoutee(new ActorRefRoutee(syncActor));
                        ((Message) message).waitTimeoutLatch.countDown();
                        syncActor.tell(message, getSender());
                        return;
                    } else {
                        logger.debug(STRINGS[7] + currentRoutees);
                    }

                }
                syncRouter.route(message, getSender());
            } else {
                if (proxyStats.getFreeObjects() == 0) {
                    logger.debug(STRINGS[6] + proxyRouter.routees().size());
                    int currentRoutees = proxyRouter.routees().size();
                    // Unlike the sync branch, the new proxy child is not sent the message
                    // directly; it falls through to proxyRouter.route, which may pick the new
                    // child or any other routee. The latch is counted down only when a child is
                    // created.
                    if (currentRoutees < maxInstancesPerNode) {
                        ActorRef proxyActor = getContext().actorOf(Props.create(GPServerObjectProxyActor.class,
                                new Object[] {folderName, serviceName, serviceType, proxyStats, true}));
                        getContext().watch(proxyActor);
                        proxyRouter = proxyRouter.addRoutee(new ActorRefRoutee(proxyActor));
                        ((Message) message).waitTimeoutLatch.countDown();
                    }
                    logger.debug(STRINGS[9] + proxyRouter.routees().size());
                }
                proxyRouter.route(message, getSender());
            }
        } catch (RuntimeException error) {
            throw error;
        }
    }
}
