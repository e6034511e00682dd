package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.util.PeerEndpoints;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricManagerTest {

    @Test
    void noManagerIsMadeAndThePeerIsNotReached(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The admin property of the metric lock's timeout has a hidden key (""), which the admin
        // properties do not hold: no MetricManager can be made, so adding, reading, updating and
        // deleting metrics, reports and the stat settings all stop here.
        RuntimeException e = assertThrows(RuntimeException.class, MetricManager::new);
        assertEquals("Admin missing key property: .", e.getMessage());

        // What the stat settings would do past that. On a peer, through its admin client: HttpUtil's
        // protocol names are hidden, so the http URL takes the secure branch with no SSL protocol.
        StatConfig statConfig = new StatConfig(home.resolve("stats").toString(), 5);
        try (PeerEndpoints peer = new PeerEndpoints(1)) {
            AdminClientException failed = assertThrows(AdminClientException.class,
                    () -> new AdminClient(peer.adminURL(0), "token").updateStatsLocal(statConfig));
            assertInstanceOf(NoSuchAlgorithmException.class, failed.getCause());
            assertEquals(0, peer.requests());
        }
        // Locally, through the log service, which keeps them for the loggers made afterwards.
        LogService.getLogServiceMXBean(PathFinder.getEtcDir(true)).configure(new LogConfig(statConfig));
        assertEquals(5, LogService.readConfig(PathFinder.getEtcDir(false)).getStatConfig().getSamplingInterval());
    }
}
