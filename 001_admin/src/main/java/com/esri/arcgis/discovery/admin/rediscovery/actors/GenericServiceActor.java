/*
 * Runs one service's pool of server-object child actors and routes work to them. The constructor
 * loads the service configuration and builds pool statistics shared with every child. preStart
 * creates the minimum number of children, watches them and puts them behind a router that picks
 * the child with the smallest mailbox. Service requests go through routeMessage, which adds a
 * child up to the per-node maximum when the shared stats show no free objects. Management requests
 * for this service get a stats reply, and children are dropped from the router when they send a
 * matching text response or terminate.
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

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GenericServiceActor extends UntypedActor {
    /**
     * Null until preStart builds it; Akka routers are immutable, so every addRoutee or
     * removeRoutee result must be stored back into this field.
     */
    private Router router = null;
    private int minInstancesPerNode = 0;
    private int maxInstancesPerNode = 0;
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private Service service = null;
    private String fqServiceName = null;

    /**
     * Passed to every child through Props, so all children and this actor read and update the same
     * counts.
     */
    private ObjectPoolStats poolStats = null;

    private Logger logger = LoggerFactory.getServerLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir()
    );

    // log and error texts, stored encoded
    private static final String[] STRINGS;

    static {
        // Decoded once at class load; the texts are then used by index in logging and in the
        // constructor's error message.
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so positions 0
     * and 5 use the same key; applying it twice returns the input.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }


    public GenericServiceActor(String folderName, String serviceName, String serviceType) {
        super();
        // store the configuration info
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        // Kept for the case-insensitive comparison with the names carried by management requests.
        this.fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        // load the service configuration
        try {
            this.service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
            // A missing configuration fails the constructor, and the catch below wraps this
            // exception again, so actor creation fails with a RuntimeException.
            if(this.service == null) {
                String classicName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
                throw new RuntimeException(STRINGS[7] + classicName + STRINGS[6]);
            }
            this.minInstancesPerNode = this.service.getMinInstancesPerNode();
            this.maxInstancesPerNode = this.service.getMaxInstancesPerNode();
            // Sized from the configured per-node limits before any child exists.
            this.poolStats = new ObjectPoolStats(this.minInstancesPerNode,this.maxInstancesPerNode);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void preStart() throws java.lang.Exception {
        logger.debug(STRINGS[1]);
        super.preStart();
        logger.debug(STRINGS[0] + this.fqServiceName + "");

        List<Routee> routees = new ArrayList<Routee>();
        for (int i = 0; i < this.minInstancesPerNode; i++) {

            // Passes false as the last argument, whereas routeMessage passes true for children it
            // adds on demand.
            ActorRef r = getContext().actorOf(Props.create(GenericServerObjectActor.class, this.folderName, this.serviceName, this.serviceType, this.poolStats, this.service, false));
            // Watching makes Akka deliver Terminated for this child, which onReceive uses to drop
            // it from the router.
            getContext().watch(r);
            routees.add(new ActorRefRoutee(r));
        }

        // With minInstancesPerNode at 0 the router starts with no routees, and a request only
        // reaches a child if routeMessage adds one first.
        this.router = new Router(new SmallestMailboxRoutingLogic(), routees);
    }

    @Override
    public void aroundPostStop() {
        logger.debug(STRINGS[8]);
        super.aroundPostStop();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        try{
            if (message instanceof Message) {
                Message msg = (Message) message;
                switch (msg.type) {
                    case SERVICE_REQUEST: {
                        routeMessage(message);
                        break;
                    }
                    case MANAGEMENT_REQUEST: {
                        ManagementRequest data = (ManagementRequest) msg.messageData;
                        String fqName =  ServiceNameBuilder.buildFQServiceName(data.folderName, data.serviceName, data.serviceType);
                        ManagementRequest.Resource resource = data.resource;
                        ManagementRequest.Event event = data.event;
                        Message returnMessage = null;
                        // if the requested FQServiceName is equivalent to the service name, respond to the request with the requested resource (STATS)

                        if (fqServiceName.equalsIgnoreCase(fqName)) {
                            // Only STATS is answered here; it replies with the shared pool stats
                            // as JSON.
                            if (event == ManagementRequest.Event.STATS) {

                                returnMessage = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, this.poolStats.toJSON());
                            } else {
                                // other events for this service get no reply
                                return;
                            }
                        }
                        else {
                            returnMessage = Message.buildManagementResponse(ManagementResponse.ResponseStatus.FAILED, null);
                    }
                        // The reply goes to whoever sent the request, with this actor as its
                        // sender.
                        getSender().tell(returnMessage, getSelf());

                        break;
                }
                case MANAGEMENT_RESPONSE:{
                    ManagementResponse data = (ManagementResponse) msg.messageData;
                    Object responseMessage = data.response;
                    if( (responseMessage instanceof String)){
                        String theResponse = (String) responseMessage;

                        // The child is stopped and removed at once, so no further requests are
                        // routed to it while its Terminated message is still pending.
                        if( theResponse.equalsIgnoreCase(STRINGS[5])){
                            context().stop(getSender());
                            this.router = this.router.removeRoutee(getSender());
                        }
                    }
                    break;
                }
            case EXCEPTION:{
                // EXCEPTION messages are only logged, and the child that reported it stays in the
                // router.
                Exception exception = (Exception) msg.messageData;
                logger.debug(exception);
                break;
            }
        }

    } else if (message instanceof Terminated) {
            // Covers children that stop for any reason, not only those stopped above.
            this.router = this.router.removeRoutee(((Terminated) message).actor());
    }
    } catch(Exception e){
        throw e;
    }
}

    private void routeMessage(Object message){
        try{
            logger.debug(STRINGS[2] + this.router.routees().size());
            // if there are no free objects available in the instances mapped to this service
            if(this.poolStats.getFreeObjects() == 0){
                logger.debug(STRINGS[4] + this.router.routees().size());
                // if there is an ability to increase the number of instances on the node
                if(this.router.routees().size() < this.maxInstancesPerNode){
                    // create a new server object instance
                    ActorRef r = getContext().actorOf(Props.create(GenericServerObjectActor.class, this.folderName, this.serviceName, this.serviceType, this.poolStats, this.service, true));
                    getContext().watch(r);
                    this.router = this.router.addRoutee(new ActorRefRoutee(r));
                    Message m = (Message) message;
                    // The message's latch is counted down only when a new child was created for
                    // it.
                    m.waitTimeoutLatch.countDown();
                }
                logger.debug(STRINGS[3] + this.router.routees().size());
            }
            // Every request is routed, whether or not a child was added, and the original sender
            // is passed on so the chosen child can reply to the requester directly.
            this.router.route(message, getSender());
        }catch(RuntimeException e){
            throw e;
        }
    }
}
