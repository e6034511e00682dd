package com.esri.arcgis.discovery.admin.util;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Peer machines' admin endpoints for tests: JDK HTTP servers on 127.0.0.1 that count the requests
 * they get and answer each with a JSON success.
 */
public final class PeerEndpoints implements AutoCloseable {

    private final HttpServer[] servers;
    private final AtomicInteger requests = new AtomicInteger();

    public PeerEndpoints(int count) throws IOException {
        servers = new HttpServer[count];
        for (int i = 0; i < count; i++) {
            servers[i] = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            servers[i].createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body = "{\"status\":\"success\"}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            servers[i].start();
        }
    }

    /** The admin URL of the i-th endpoint. */
    public String adminURL(int i) {
        return "http://127.0.0.1:" + servers[i].getAddress().getPort() + "/admin";
    }

    /** How many requests all endpoints have had. */
    public int requests() {
        return requests.get();
    }

    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }
}
