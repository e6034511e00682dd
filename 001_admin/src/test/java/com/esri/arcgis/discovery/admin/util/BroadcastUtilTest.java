package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BroadcastUtilTest {

    @Test
    void broadcastStopsAtTheAdminTokenAndItsTaskAtTheGarbledURL(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        try (PeerEndpoints peers = new PeerEndpoints(2)) {
            ServerMachine[] machines = {new ServerMachine("m1"), new ServerMachine("m2")};
            for (int i = 0; i < machines.length; i++) {
                machines[i].setAdminURL(peers.adminURL(i));
            }
            // The admin token needs the site's store, which is null as the site is never ready (the
            // connection file's name is hidden, ""): the broadcast throws before it hands out any task.
            assertThrows(IllegalArgumentException.class, () -> BroadcastUtil.broadcast(machines, "services/start"));

            // The task it would hand m1: the URL parts are hidden (""), so replacing the host
            // part puts the machine's name between every character; that URL cannot be posted to.
            String url = (peers.adminURL(0) + "services/start").replace("", "m1");
            new BroadcastTask(url, Map.of("", "token")).run();
            assertEquals(0, peers.requests());
            assertTrue(Files.readString(home.resolve("logs").resolve("admin.log")).contains("WARNING "
                    + AgsadminLogCode.BROADCAST_FAILED.value() + " Broadcast to " + url + " failed. " + IOException.class.getName()));
        }
    }
}
