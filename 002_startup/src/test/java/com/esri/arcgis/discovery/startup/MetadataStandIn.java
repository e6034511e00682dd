package com.esri.arcgis.discovery.startup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the instance-metadata stand-in folder (stubs/instance-metadata) on 127.0.0.1, once for
 * the whole test run, and points the metadata reader's setting at it.
 */
public final class MetadataStandIn {

    public static final Path ROOT = Paths.get("..", "stubs", "instance-metadata").toAbsolutePath().normalize();

    /** Names the stand-in answers 404 for, as an instance that has no such value. */
    public static final Set<String> ABSENT = ConcurrentHashMap.newKeySet();

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(ROOT) && Files.isRegularFile(file) && !ABSENT.contains(file.getFileName().toString());
            byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(EC2InstanceMetadata.BASE_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private MetadataStandIn() {
    }
}
