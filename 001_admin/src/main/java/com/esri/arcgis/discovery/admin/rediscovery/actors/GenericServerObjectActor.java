/*
 * Runs one pooled GIS service instance as an Akka actor and keeps the ObjectPoolStats counters
 * passed to it up to date. The constructor picks a GISService class from a JSON map resource keyed
 * by service type, falls back to ArcSOCGISService, and calls init. preStart then starts the
 * service and moves this object from the initializing count to the free count. onReceive handles
 * SERVICE_REQUEST messages one at a time, marking the object busy around handleRequest and
 * replying to the sender, and reports idle timeouts to the parent. aroundPostStop undoes the free
 * count and calls uninit and then stop.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.service.ArcSOCGISService;
import com.esri.arcgis.discovery.admin.rediscovery.service.GISService;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class GenericServerObjectActor extends UntypedActor {

    private final String folderName, serviceName, serviceType;
    private final Service serviceConfig;
    private final String fqServiceName;     //qualified with folder and service type. Used for identification purposes in the logs.
    /**
     * When true, preStart arms an Akka receive timeout of maxIdleTime seconds, so a ReceiveTimeout
     * arrives after that long without a message.
     */
    private final boolean idleTimeoutTimerSet;
    private ObjectPoolStats poolStats;      //to update stats - total/free/busy etc.
    private GISService service = null;      //send the request and receive the response
    private long maxIdleTime = 0;           //time in seconds to wait before timing out the object

    private final Logger logger = LoggerFactory.getServerLogger(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    public GenericServerObjectActor(String folderName,
                                    String serviceName,
                                    String serviceType,
                                    ObjectPoolStats poolStats,
                                    Service serviceConfig,
                                    boolean idleTimeoutTimerSet) {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.poolStats = poolStats;
        this.serviceConfig = serviceConfig;
        // The idle time is read from the configuration only once, here, so later changes to
        // serviceConfig do not affect this actor.
        this.maxIdleTime = serviceConfig.getMaxIdleTime();
        this.fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName,
                serviceName, serviceType);
        this.idleTimeoutTimerSet = idleTimeoutTimerSet;

        JSONObject serviceMap = null;
        // Any failure here leaves serviceMap null and selects the default service class: a missing
        // resource, which makes url null and getFile throw, an unreadable file, or invalid JSON.
        try {
            String secondaryName = strings[11];
            URL url = this.getClass().getClassLoader().getResource(strings[10]);
            String file = url.getFile();
            String serviceMapContents = FileUtil.readFileAsString(file);
            serviceMap = new JSONObject(serviceMapContents);
        } catch (Exception e) {
            // fall back to the default service type
            serviceMap = null;
        }
        
        try {
            // The map's value for this service type must be a fully qualified class name; if the
            // type has no entry, ArcSOCGISService is used.
            if ((serviceMap != null) && (serviceMap.has(serviceType))) {
                String serviceClassName = serviceMap.getString(serviceType);
                Class serverClass = Class.forName(serviceClassName);
                // The chosen class needs a public no-argument constructor and must implement
                // GISService, or the cast throws and construction fails below.
                Constructor serverClassCtor = serverClass.getConstructor(new Class[]{});
                service = (GISService) serverClassCtor.newInstance(new Object[]{});
            } else {
                service = new ArcSOCGISService();
            }

            // init runs for whichever implementation was chosen, before preStart calls start.
            service.init(folderName, serviceName, serviceType, serviceConfig);
        } catch (Exception e) {
            logger.debug(e);
            // Rethrowing as an unchecked exception makes actor creation fail, so no actor exists
            // with an uninitialized service.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void preStart() throws Exception {
        logger.debug(strings[4] + getClass().getName() + strings[2] + fqServiceName);
        // The object counts as initializing while start runs, which can be slow because it happens
        // during actor creation.
        poolStats.incrementInitializingObjects();
        super.preStart();
        //do any service specific pre-start tasks here - especially time consuming stuff as this is done as a part of
        //actor creation (sync)
        try {
            service.start();
        } catch (Exception e) {
            String exceptionMessage = strings[5] + getClass().getName() + strings[3] + fqServiceName;
            logger.debug(exceptionMessage);
            logger.debug(e);
            // The initializing count is undone before the actor fails, so a failed start leaves
            // the pool counts as they were.
            poolStats.decrementInitializingObjects();
            throw new ActorInitializationException(getSelf(),
                    exceptionMessage,
                    e);
        }
        try {
            // Moves the object from initializing to free and raises the maximum, in that order,
            // only after start has succeeded.
            poolStats.decrementInitializingObjects();
            poolStats.incrementFreeObjects();
            poolStats.incrementMaxObjects();
            if (idleTimeoutTimerSet) {
                getContext().setReceiveTimeout(Duration.create(maxIdleTime, TimeUnit.SECONDS));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void aroundPostStop() {
        //you can do any service specific termination tasks here, which is done as a part of actor termination
        logger.debug(strings[1] + this.getClass().getName() + strings[0] + fqServiceName);
        // Assumes the actor is stopped while free; the free count drops by one for every stopped
        // actor.
        poolStats.decrementFreeObjects();
        super.aroundPostStop();
        try {
            // Teardown runs in the reverse order of setup: uninit first, then stop, and any
            // failure is rethrown unchecked.
            service.uninit();
            service.stop();     //stop the service
        } catch (Exception e) {
            logger.debug(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Message) {
            Message msg = (Message) message; //it should be a Message object
            Message responseMessage;
            switch (msg.type) {
                case SERVICE_REQUEST:
                    // The latch is counted down before the active check, so it is released even
                    // for requests whose asker has already given up.
                    msg.waitTimeoutLatch.countDown();
                    if (!msg.isMessageActive.get()) {
                        return;   //timed out earlier by earlier "ask"
                    }
                    // Only requests still active are counted, and they are counted before
                    // handling, so failed calls are included.
                    poolStats.incrementInvocationCount(1L);
                    try {
                        ServiceRequest sRequest = (ServiceRequest) msg.messageData;
                        Request request = sRequest.request;
                        poolStats.decrementFreeObjects();
                        // The object stays busy for the whole synchronous handleRequest call,
                        // because the actor takes no other message until this one returns.
                        poolStats.incrementBusyObjects();
                        long startTime = System.currentTimeMillis();
                        Response response = service.handleRequest(request);
                        long endTime = System.currentTimeMillis();
                        logger.debug(strings[6] + fqServiceName + strings[8] + (endTime - startTime) + strings[9]);
                        responseMessage = Message.buildServiceResponse(response, Message.
                                MessageType.SERVICE_RESPONSE);
                        (getSender()).tell(responseMessage, getSelf());
                        // Elapsed time is added only on success; a request that takes 120 ms adds
                        // 120 to the invocation time.
                        poolStats.incrementInvocationTime(endTime - startTime);
                        poolStats.decrementBusyObjects();
                        poolStats.incrementFreeObjects();
                    } catch (Exception e) {
                        //for cases like ArcSOC crash etc.
                        poolStats.decrementBusyObjects();
                        poolStats.incrementFreeObjects();
                        Message exceptionMessage = Message.buildExceptionMessage(e);
                        (getSender()).tell(exceptionMessage, getSelf());
                    }
                    break;
                // Other message types are ignored with no reply.
                default:
                    break;
            }
        }
        // ReceiveTimeout is not a Message, so it is checked separately; the parent gets a
        // SUCCEEDED management response and decides what to do with the idle actor.
        if (message instanceof ReceiveTimeout) {
            //notify the parent actor of the idle timeout
            getContext().parent().tell(
                    Message.buildManagementResponse(
                            ManagementResponse.ResponseStatus.SUCCEEDED,
                            new String(strings[7])),
                    getSelf());
        }
    }

    /**
     * Filled once by the static initializer below and read by the logging and timeout code through
     * fixed indexes.
     */
    private final static String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // Each entry is passed through decode before any instance uses the table.
            strings[n] = decode(encoded[n]);
        }
    }

    // XOR with a repeating five-character key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            // The key character depends on the position modulo 5: index 7 gives 7 % 5 = 2 and uses
            // 'L', and index 4 falls to the default case and uses 0x18. Applying the same XOR
            // twice gives back the input.
            switch (x % 5) {
                case 0:
                    chars[x] ^= 'q';
                    break;
                case 1:
                    chars[x] ^= 'M';
                    break;
                case 2:
                    chars[x] ^= 'L';
                    break;
                case 3:
                    chars[x] ^= 'y';
                    break;
                default:
                    chars[x] ^= 0x18;
                    break;

            }
        }
        // Interning returns the canonical String instance for the decoded text.
        return new String(chars).intern();
    }
}
