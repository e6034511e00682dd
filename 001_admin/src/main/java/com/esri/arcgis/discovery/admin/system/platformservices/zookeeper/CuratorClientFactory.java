package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.utils.CloseableUtils;

/**
 * Makes the Curator clients of the ZooKeeper servers and keeps them, so that all those still open
 * can be closed at once.
 */
public class CuratorClientFactory {

    static final String DIGEST_SCHEME = "digest";
    static final String SUPER_USER = "super:";

    private final List<CuratorFramework> clients = new ArrayList<CuratorFramework>();

    /**
     * A client of the servers of the connect string, not started yet. With a password, it
     * authenticates as ZooKeeper's super user by digest.
     */
    public synchronized CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectionTimeoutMs,
            RetryPolicy retryPolicy, String password) {
        clients.removeIf(client -> client.getState() == CuratorFrameworkState.STOPPED);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(connectString)
                .sessionTimeoutMs(sessionTimeoutMs).connectionTimeoutMs(connectionTimeoutMs).retryPolicy(retryPolicy);
        if (password != null) {
            builder.authorization(DIGEST_SCHEME, (SUPER_USER + password).getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        clients.add(client);
        return client;
    }

    /** Closes every client it made. */
    public synchronized void releaseAllCurators() {
        for (CuratorFramework client : clients) {
            CloseableUtils.closeQuietly(client);
        }
        clients.clear();
    }
}
