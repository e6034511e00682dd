package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertThrows;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

class GPServiceActorTest {

    @Test
    @Timeout(30)
    void gpPoolsStopAtTheServiceMode(@TempDir Path home) throws Exception {
        ServicesManagerActorTest.siteWithRoads(home);
        ActorSystem system = ActorSystem.create("test");
        try {
            // The services manager never makes one (the GP type's name is hidden ""); made directly, it
            // reads the service's mode under a hidden property name (""), gets null and fails to start,
            // so it never answers.
            ActorRef gp = system.actorOf(Props.create(GPServiceActor.class, "maps", "roads", "T"));
            assertThrows(TimeoutException.class, () -> ServicesManagerActorTest.ask(gp,
                    Message.buildManagementRequest("maps", "roads", "T", Resource.SERVICE, Event.STATS), 3));
        } finally {
            Await.ready(system.terminate(), Duration.create(10, TimeUnit.SECONDS));
        }
    }
}
