/*
 * Drives the catalog two ways: through a services-manager actor in an Akka system, and directly
 * through a subclass that exposes its worker thread and request handler. The first test checks
 * that a WSDL request gets its template back with the URL placeholder filled. It also checks that
 * a SOAP request leaves a server context and a log entry behind but gets no reply. The second test
 * shows the catalog's thread surviving a failed request, answering the next one, and ending after
 * cleanup.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Catalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

class ESRICatalogServerActorTest {

    @Test
    @Timeout(30)
    void catalogAnswersItsWsdlAndStopsAtTheEngine(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The WSDL template holds the placeholder #URL#, and the reply checked below proves it is
        // replaced by the request URL set further down.
        Files.writeString(Files.createDirectory(home.resolve("XmlSchema")).resolve("Catalog.wsdl"), "<at>#URL#</at>");
        // Both tests create an empty lib folder under home before the catalog is used.
        Files.createDirectory(home.resolve("lib"));
        ActorSystem system = ActorSystem.create("test");
        try {
            ActorRef manager = system.actorOf(Props.create(ServicesManagerActor.class));
            WsdlRequest wsdl = new WsdlRequest();
            wsdl.setRequestURL("http://127.0.0.1/services");
            // Waits up to 10 s through the shared ask helper, so a missing reply surfaces as a
            // TimeoutException rather than a hang.
            Message reply = ServicesManagerActorTest.ask(manager,
                    Message.buildServiceRequest("", wsdl, MessageType.CATALOG_REQUEST), 10);
            assertEquals(MessageType.CATALOG_RESPONSE, reply.type);
            assertEquals("<at>http://127.0.0.1/services</at>",
                    ((WsdlResponse) ((ServiceResponse) reply.messageData).response).getWsdl());

            // Other requests go to the catalog in a server context made on the first one (the isolation
            // level is hidden "", which picks an in-process context); the catalog's thread starts, but
            // the message's XML needs the native engine, so the admin API is never asked and the actor
            // fails without a reply.
            SoapRequest soap = new SoapRequest();
            soap.setSoapRequest("<ListServices/>");
            // 3 s is the wait for a reply that never comes; the test's 30 s limit covers it.
            assertThrows(TimeoutException.class, () -> ServicesManagerActorTest.ask(manager,
                    Message.buildServiceRequest("", soap, MessageType.CATALOG_REQUEST), 3));
            // The context made for the SOAP request is still registered in the factory after the
            // failure.
            assertFalse(ServerContextFactory.getContexts().isEmpty());
            // The failure can only be seen in the log under home, since the actor sends nothing
            // back.
            assertTrue(Files.readString(home.resolve("logs").resolve("server.log"))
                    .contains("A message's stream form needs the native engine"));
        } finally {
            // Terminates the actor system whatever the outcome, waiting up to 10 s, so its threads
            // do not outlive the test.
            Await.ready(system.terminate(), Duration.create(10, TimeUnit.SECONDS));
        }
    }

    /** The catalog, with its thread and its request handling in reach. */
    static class Probe extends Catalog {
        /**
         * Exposes the inherited catalogThread field so the second test can join it and check that
         * it has ended.
         */
        Thread thread() {
            return catalogThread;
        }

        /**
         * Calls the inherited handleRequest directly, with no actor in between.
         */
        Response ask(Request request) throws Exception {
            return handleRequest(request);
        }
    }

    @Test
    @Timeout(30)
    void catalogThreadOutlivesAFailedRequestAndEndsAtCleanup(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Files.createDirectory(home.resolve("lib"));
        Probe catalog = new Probe();
        // Called before any request, since the requests below are handled on the catalog's thread.
        catalog.init("c");
        // A binary request without a body fails on the catalog's thread; the thread answers the next one.
        assertInstanceOf(NullPointerException.class,
                assertThrows(Exception.class, () -> catalog.ask(new BinaryRequest())).getCause());
        SoapRequest soap = new SoapRequest();
        soap.setSoapRequest("<ListServices/>");
        // The second request fails too, but within 5 s and with an IOException as its cause. This
        // shows the thread took it rather than hanging after the first failure.
        Exception next = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> assertThrows(Exception.class, () -> catalog.ask(soap)));
        assertInstanceOf(IOException.class, next.getCause());

        // Cleanup ends the thread, which waits for the next request.
        catalog.cleanup();
        // Waits at most 5 s for the thread; the check below fails if cleanup did not end it.
        catalog.thread().join(5000);
        assertFalse(catalog.thread().isAlive());
    }
}
