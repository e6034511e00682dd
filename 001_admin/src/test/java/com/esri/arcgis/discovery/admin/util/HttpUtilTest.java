package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

    @Test
    void formPostAndGetStopBeforeReachingTheServer() throws Exception {
        try (PeerEndpoints peer = new PeerEndpoints(1)) {
            String admin = peer.adminURL(0) + "/machines";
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
            assertEquals(0, peer.requests());
        }
    }
}
