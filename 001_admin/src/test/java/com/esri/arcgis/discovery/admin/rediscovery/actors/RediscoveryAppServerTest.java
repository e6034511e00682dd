package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RediscoveryAppServerTest {

    @Test
    void chosenWhileTheSiteIsNotReadyAndCannotStartItsActors(@TempDir Path home) throws Exception {
        ServicesManagerActorTest.siteWithRoads(home);
        // The site's connection file is named by a hidden string (""), so the site is never ready.
        AppServer server = AppServer.getInstance();
        assertInstanceOf(RediscoveryAppServer.class, server);
        assertFalse(AppServer.isAppServerGeronimo());

        // The actor system's name is hidden (""): Akka refuses it, and nothing is started.
        IllegalArgumentException noName = assertThrows(IllegalArgumentException.class, () -> server.start("", "", 0));
        assertTrue(noName.getMessage().startsWith("invalid ActorSystem name []"));
        assertFalse(server.isStarted("", ""));
        // The top actor's supervision period is hidden too (Duration.create("")): its class cannot load.
        assertInstanceOf(NumberFormatException.class, assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName(AkkaAppServerActor.class.getName())).getCause());

        // Deploying finds the service in the store, then asks an actor that was never made.
        IllegalArgumentException noActor = assertThrows(IllegalArgumentException.class,
                () -> server.deployService("maps", "roads", "T", null, false));
        assertTrue(noActor.getMessage().startsWith("Unsupported recipient type, question not sent to [null]"));
        // A request is never taken by a server object: the wait for one (1 s) runs out.
        assertThrows(TimeoutException.class, () -> server.handleRequest("maps", "roads", "T", new SoapRequest()));
        ServerMachineConfig local = new ServerMachineConfig(AGSIPUtil.getFQLocalHost(), 0, 0);
        assertFalse(server.getServiceStatsOnMachine("maps", "roads", "T", "u", "p", local).isStatisticsAvailable());
        assertEquals(-1, server.isServiceStartedOnMachine("maps", "roads", "T", "u", "p", local));

        // Stopping what never ran still ends the server-object contexts.
        ServerContextFactory.createContext(ServerContextType.INPROC, 1, EsriProductCode.SERVER, "", null);
        server.stop("", "", 0);
        assertEquals(0, ServerContextFactory.getContexts().size());
    }
}
