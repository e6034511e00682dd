/*
 * Holds shared helpers and two tests for the services-manager actor. siteWithRoads prepares a home
 * folder with a service-type file naming Echo as the server object, plus a folder store holding
 * one started service; other tests in this package reuse it. ask and manage send a message through
 * Akka's ask pattern and block until the reply arrives. The first test follows a service through
 * start, a routed SOAP request, statistics, an unknown-service error and stop, comparing the
 * server-context count against a baseline. The second checks that each services-manager event gets
 * exactly one reply.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Inbox;
import akka.actor.Props;
import akka.pattern.Patterns;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

class ServicesManagerActorTest {

    /** The service type's server object: echoes a SOAP request after 50 ms. */
    public static class Echo extends UnicastRemoteObject implements UtilityObject {
        private static final long serialVersionUID = 1L;

        /**
         * UnicastRemoteObject's constructor exports the object for remote calls and may throw
         * RemoteException, so this constructor declares it too.
         */
        public Echo() throws RemoteException {
        }

        public void init(Map<String, String> properties) {
        }

        public Response handleRequest(Request request) {
            try {
                // The 50 ms sleep gives the pool a measurable busy time; the statistics check
                // below expects at least 50.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and the echo is
                // returned anyway.
                Thread.currentThread().interrupt();
            }
            // Casts without a check: only SOAP requests are sent to it in these tests, and any
            // other request type would throw ClassCastException.
            return new SoapResponse(((SoapRequest) request).getSoapRequest());
        }

        public void shutdown() {
        }
    }

    static Message ask(ActorRef actor, Message message, long seconds) throws Exception {
        // One number sets both bounds: the ask gives up after the seconds converted to
        // milliseconds (3 becomes 3000), and Await waits the same span. So a silent actor ends the
        // call in a timeout instead of blocking.
        return (Message) Await.result(Patterns.ask(actor, message, TimeUnit.SECONDS.toMillis(seconds)),
                Duration.create(seconds, TimeUnit.SECONDS));
    }

    static Message manage(ActorRef actor, Resource resource, Event event) throws Exception {
        // Every management request targets service roads of type T in folder maps, the service
        // siteWithRoads creates, with a 30 s wait.
        return ask(actor, Message.buildManagementRequest("maps", "roads", "T", resource, event), 30);
    }

    static void assertStatus(ManagementResponse.ResponseStatus status, Message reply) {
        // Checks the message type before casting its data, so a wrong reply fails as an assertion
        // rather than as a ClassCastException.
        assertEquals(MessageType.MANAGEMENT_RESPONSE, reply.type);
        assertEquals(status, ((ManagementResponse) reply.messageData).messageResponseStatus);
    }

    /** Home in the folder; a store there with the started service maps/roads.T (1 to 2 instances, 1 s wait), its type's object {@link Echo}. */
    static void siteWithRoads(Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The type file maps type T to Echo's class name, which makes the service's server object
        // an Echo.
        Files.writeString(Files.createDirectory(home.resolve("types")).resolve("default.json"),
                "{\"serviceTypes\": [{\"name\": \"T\", \"typeCLSID\": \"" + Echo.class.getName() + "\"}]}");
        ServiceManager services = ServiceManager.getInstance();
        // The singleton ServiceManager is initialized on a folder store under home before the
        // folder and the service are created in it.
        services.initialize(FolderStores.create(home.resolve("store")), null);
        services.createFolder(new Folder("maps"));
        Service roads = new Service(new ServiceTypeInfo("T"));
        roads.setName("roads");
        roads.setMinInstancesPerNode(1);
        roads.setMaxInstancesPerNode(2);
        roads.setMaxWaitTime(1);
        services.createService("maps", roads, true);
    }

    @Test
    @Timeout(60)
    void deploysRoutesReportsAndStopsAService(@TempDir Path home) throws Exception {
        siteWithRoads(home);
        ActorSystem system = ActorSystem.create("test");
        try {
            ActorRef manager = system.actorOf(Props.create(ServicesManagerActor.class));
            // Counts contexts before the service starts, since the factory's list may already hold
            // contexts from earlier tests; later checks compare against this baseline rather than
            // against zero.
            int contexts = ServerContextFactory.getContexts().size();
            // The site is never ready (its connection file's name is hidden ""): nothing to initialize.
            assertStatus(ManagementResponse.ResponseStatus.SUCCEEDED, manage(manager, Resource.SERVICES_MANAGER, Event.INITIALIZE));

            // The type that makes a service GP is hidden (""): "T" gets a generic pool; its one server
            // object is the default kind (the service map's resource name is hidden "") in a process of its own.
            assertStatus(ManagementResponse.ResponseStatus.SUCCEEDED, manage(manager, Resource.SERVICE, Event.START));
            SoapRequest request = new SoapRequest();
            request.setSoapRequest("<ping/>");
            // The service is addressed as folder/name.type, here maps/roads.T.
            Message reply = ask(manager, Message.buildServiceRequest("maps/roads.T", request, MessageType.SERVICE_REQUEST), 30);
            assertEquals(MessageType.SERVICE_RESPONSE, reply.type);
            assertEquals("<ping/>", ((SoapResponse) ((ServiceResponse) reply.messageData).response).getSoapResponse());
            // Starting the service and serving the request left at least one new server context.
            assertTrue(ServerContextFactory.getContexts().size() > contexts);

            // The pool's statistics: their keys are all hidden (""), so one key is left, holding the last
            // value put, the total busy time (ms), not a count.
            Thread.sleep(200); // the server object replies first, then counts its busy time
            reply = manage(manager, Resource.SERVICE, Event.STATS);
            assertStatus(ManagementResponse.ResponseStatus.SUCCEEDED, reply);
            JSONObject stats = (JSONObject) ((ManagementResponse) reply.messageData).response;
            assertEquals(1, stats.length());
            // The whole statistics object is passed as the failure message, so a failure shows
            // what was returned.
            assertTrue(stats.getLong("") >= 50, stats.toString());

            // An unknown service in the same folder is answered with an EXCEPTION message rather
            // than left without a reply.
            reply = ask(manager, Message.buildServiceRequest("maps/other.T", request, MessageType.SERVICE_REQUEST), 5);
            assertEquals(MessageType.EXCEPTION, reply.type);
            assertEquals(AgsadminLogCode.SERVICE_NOT_FOUND.message(), ((Exception) reply.messageData).getMessage());

            assertStatus(ManagementResponse.ResponseStatus.SUCCEEDED, manage(manager, Resource.SERVICE, Event.STOP));
            // Contexts may still be ending after STOP replies, so the loop polls every 100 ms for
            // up to 10 s until the count is back at the baseline.
            long end = System.currentTimeMillis() + 10000;
            while (ServerContextFactory.getContexts().size() > contexts && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(contexts, ServerContextFactory.getContexts().size());
            // Once stopped, the service has no statistics to give, and the reply is an EXCEPTION
            // message.
            reply = manage(manager, Resource.SERVICE, Event.STATS);
            assertEquals(MessageType.EXCEPTION, reply.type);
        } finally {
            Await.ready(system.terminate(), Duration.create(10, TimeUnit.SECONDS));
        }
    }

    @Test
    @Timeout(30)
    void servicesManagerRequestsGetOneReply(@TempDir Path home) throws Exception {
        // No store or service is set up here; these events address only the manager.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ActorSystem system = ActorSystem.create("test");
        try {
            ActorRef manager = system.actorOf(Props.create(ServicesManagerActor.class));
            // An Inbox, unlike ask, can keep receiving after the first reply, so a second reply
            // would be caught.
            Inbox inbox = Inbox.create(system);
            for (Event event : new Event[] { Event.INITIALIZE, Event.INITIALIZE_TEST, Event.STOP }) {
                // Folder, service and type are left empty because these events address the manager
                // itself.
                Message request = Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, event);
                inbox.send(manager, request);
                assertStatus(ManagementResponse.ResponseStatus.SUCCEEDED, (Message) inbox.receive(Duration.create(10, TimeUnit.SECONDS)));
                // A second receive must time out within 500 ms; the event's name is the failure
                // message.
                assertThrows(TimeoutException.class, () -> inbox.receive(Duration.create(500, TimeUnit.MILLISECONDS)), event.name());
                // The request's waitTimeoutLatch is still at 1, so the manager never counted it
                // down for these events.
                assertEquals(1, request.waitTimeoutLatch.getCount());
            }
        } finally {
            Await.ready(system.terminate(), Duration.create(10, TimeUnit.SECONDS));
        }
    }
}
