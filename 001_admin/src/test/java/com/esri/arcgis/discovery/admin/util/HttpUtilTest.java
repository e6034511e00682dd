package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

    @Test
    void formPostAndGetStopBeforeReachingTheServer() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "{\"status\":\"success\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String admin = "http://127.0.0.1:" + server.getAddress().getPort() + "/admin/machines";
            // The class loads (its decoder takes ""). The plain protocol's name is hidden (""), so an
            // http URL takes the secure branch, whose SSL protocol name is hidden too: no client.
            Map<String, String> form = new HashMap<String, String>(Map.of("token", "t"));
            assertThrows(NoSuchAlgorithmException.class, () -> HttpUtil.postPropsToURL(admin + "?f=json", form, null, null));
            assertEquals(Map.of("token", "t", "", ""), form);
            assertFalse(HttpUtil.isURLAlive(admin));

            // A GET encodes its parameters in a hidden charset (""): reported as a connection error
            // on the URL without its query.
            IOException e = assertThrows(IOException.class, () -> HttpUtil.getFromURL(admin + "?f=json", null, null, null));
            assertEquals(AgsadminLogCode.AGS_COMPONENT_CONNECTION_ERROR.params(admin).message(), e.getMessage());
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
