package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingCluster;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZooKeeperConnectionsListenerTest {

    @Test
    void aPeerThatLeavesIsNotRemoved(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // three members under three names of this machine; the first is this machine's own name
        String[] hosts = {AGSIPUtil.getFQLocalHost(), "127.0.0.1", InetAddress.getLocalHost().getHostName()};
        assumeTrue(new HashSet<String>(Arrays.asList(hosts)).size() == 3);
        List<InstanceSpec> specs = new ArrayList<InstanceSpec>();
        for (int id = 1; id <= 3; id++) {
            specs.add(new InstanceSpec(null, -1, -1, -1, true, id, -1, -1, java.util.Map.<String, Object>of("reconfigEnabled", "true"), hosts[id - 1]));
        }
        try (TestingCluster cluster = new TestingCluster(specs);
             CuratorFramework client = CuratorFrameworkFactory.builder().connectString(cluster.getConnectString())
                     .retryPolicy(new RetryOneTime(500)).ensembleTracker(false).build()) {
            cluster.start();
            client.start();
            assertTrue(client.blockUntilConnected(30, TimeUnit.SECONDS));
            String ensemble = new String(client.getConfig().forEnsemble(), StandardCharsets.UTF_8);
            Path dynamic = home.resolve("zoo.cfg.dynamic");
            Files.writeString(dynamic, ensemble);
            Files.writeString(home.resolve("zoo.cfg"), ZooKeeperConfig.DYNAMIC_CONFIG_FILE + "=" + dynamic.toString().replace('\\', '/') + "\n");
            ZooKeeper service = (ZooKeeper) PlatformServiceFactory.getInstance()
                    .create(new JSONObject("{\"type\": \"SYNCHRONIZATION_SERVICE\", \"\": {\"\": \"pw\"}}"));
            ZooKeeperConfig config = new ZooKeeperConfig(home.resolve("zoo.cfg"), dynamic, home, specs.get(0).getPort(), service);
            ZooKeeperConnectionsListener listener = new ZooKeeperConnectionsListener(config);

            // The monitor tracks the two peers, then syncs with the local server, whose connect
            // string is host + "" + port (separator hidden): it never connects and waits, holding
            // the peers' lock, up to 30 seconds or until it is interrupted (five tries).
            Thread monitor = new Thread(() -> listener.startMonitoring(client, "sync"));
            monitor.setDaemon(true);
            monitor.start();
            while (monitor.isAlive()) {
                if (monitor.getState() == Thread.State.TIMED_WAITING) {
                    monitor.interrupt();
                }
                Thread.sleep(20);
            }
            // It then watches the ensemble's configuration, so that a change resyncs the peers.
            client.getZookeeperClient().getZooKeeper().removeAllWatches(ZooDefs.CONFIG_NODE, Watcher.WatcherType.Data, true);

            // A peer leaves. Its client (also host + "" + port) never connected, so no LOST comes by
            // itself; told of it, the listener finds it unreachable, but its removal stops at the
            // ensemble lock, whose path is hidden (""). It then clears the ready flags and keeps the
            // ensemble the local server has: the same three members, its own file rewritten to them.
            cluster.killServer(specs.get(2));
            listener.new ConnectionListener(hosts[2]).stateChanged(client, ConnectionState.LOST);
            String kept = Files.readString(dynamic);
            assertEquals(3, config.getMachineInfos(kept).size(), kept);
            assertTrue(kept.contains("server.3=" + hosts[2] + ":"), kept);
            assertTrue(!kept.contains("version="), kept);

            listener.stopMonitoring();
        } finally {
            ZooKeeper.cfcFactory.releaseAllCurators();
        }
    }
}
