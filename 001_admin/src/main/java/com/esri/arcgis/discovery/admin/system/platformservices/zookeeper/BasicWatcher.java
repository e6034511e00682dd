package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * A watcher for ZooKeeper clients whose callers ask the server themselves: it takes the events and
 * leaves them.
 */
public class BasicWatcher implements Watcher {

    @Override
    public void process(WatchedEvent event) {
    }
}
