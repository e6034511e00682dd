package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

/**
 * Waits for a ZooKeeper server that was just launched to answer, then has the connections listener
 * of that launch monitor the ensemble and the service's state through a client of the server.
 */
public class ConfigMonitor implements Runnable {

    static final long SERVER_WAIT_MINUTES = 5;

    private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    private final ZooKeeper zooKeeper;
    private final ZooKeeperConfig config;

    public ConfigMonitor(ZooKeeper zooKeeper, ZooKeeperConfig config) {
        this.zooKeeper = zooKeeper;
        this.config = config;
    }

    @Override
    public void run() {
        ZooKeeperConnectionsListener listener = zooKeeper.getConnectionsListener();
        CuratorFramework client = ZooKeeper.cfcFactory.newClient(config.getMyMachineName() + ":" + config.getPort(), 30 * 1000,
                15 * 1000, new RetryNTimes(3, 1000), config.getPassword());
        client.start();
        try {
            // a listener replaced meanwhile belongs to a later launch, which has its own monitor
            if (client.blockUntilConnected((int) SERVER_WAIT_MINUTES, TimeUnit.MINUTES) && listener != null
                    && listener == zooKeeper.getConnectionsListener()) {
                listener.startMonitoring(client, zooKeeper.getId());
                return;
            }
        } catch (InterruptedException e) {
            logger.debug(e);
        }
        client.close();
    }
}
