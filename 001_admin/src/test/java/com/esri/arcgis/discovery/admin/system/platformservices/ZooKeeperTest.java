package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingCluster;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZooKeeperTest {

    @Test
    void ensembleHelpersAgainstARealEnsemble(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        List<InstanceSpec> specs = new ArrayList<InstanceSpec>();
        for (int id = 1; id <= 3; id++) {
            specs.add(new InstanceSpec(null, -1, -1, -1, true, id, -1, -1, Map.<String, Object>of("reconfigEnabled", "true")));
        }
        try (TestingCluster cluster = new TestingCluster(specs);
             CuratorFramework curator = CuratorFrameworkFactory.newClient(cluster.getConnectString(), new RetryOneTime(500))) {
            cluster.start();
            curator.start();
            assertTrue(curator.blockUntilConnected(30, TimeUnit.SECONDS));

            // The auth scheme is hidden (""): the server knows no such scheme and fails the session's auth,
            // so neither the leave nor the join reaches the ensemble.
            KeeperException leave = assertThrows(KeeperException.class, () -> ZooKeeper.removeIdFromConfig(curator, "pw", "3"));
            assertEquals(KeeperException.Code.AUTHFAILED, leave.code());
            KeeperException join = assertThrows(KeeperException.class,
                    () -> ZooKeeper.tryToAddToExistingQuorum(curator, "server.4=127.0.0.1:1:2:participant;3", "pw"));
            assertEquals(KeeperException.Code.AUTHFAILED, join.code());
            String ensemble = new String(curator.getConfig().forEnsemble(), StandardCharsets.UTF_8);
            assertTrue(ensemble.contains("server.3="), ensemble);
            assertTrue(!ensemble.contains("server.4="), ensemble);

            // The line separator and prefix are hidden (""): the config text splits into single
            // characters, and the first one cannot be parsed as a member.
            ZooKeeper zk = new ZooKeeper();
            assertThrows(StringIndexOutOfBoundsException.class, () -> zk.getMachineInfosFromConfig(ensemble));
        }
    }

    @Test
    void startStatusAndMonitorStopAtHiddenKeys(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ZooKeeper zk = new ZooKeeper();
        // Every key is hidden (""): the ports fall back to their defaults under {"": {}}, the password is never found.
        zk.initialize(new JSONObject("{\"\": {}}"));

        // No password, no super digest to look the process up by: no process is found.
        assertEquals(State.STOPPED, zk.status());

        // With no config files yet, the start writes new ones, which needs the site's machines: not ready.
        AdminException start = assertThrows(AdminException.class, zk::start);
        assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), start.getCause().getMessage());
        assertNull(zk.getConnectionsListener());

        // The monitor's client authenticates with the password, whose key is hidden.
        ZooKeeperConfig config = new ZooKeeperConfig(home.resolve("zoo.cfg"), home.resolve("zoo.dyn"), home, 2181, zk);
        assertThrows(JSONException.class, new ConfigMonitor(zk, config)::run);
    }
}
