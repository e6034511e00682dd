package com.esri.arcgis.discovery.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EC2InstanceMetadataTest {

    @BeforeAll
    static void serveStandIn() throws Exception {
        MetadataStandIn.start();
    }

    @Test
    void readsMetadataAndUserDataFromTheEndpoint() throws Exception {
        String expected = new String(Files.readAllBytes(MetadataStandIn.ROOT.resolve("latest/meta-data/instance-id")));
        assertEquals(expected, EC2InstanceMetadata.getInstanceId());

        Properties userData = new Properties();
        try (InputStream in = EC2InstanceMetadata.getUserData()) {
            assertNotNull(in);
            userData.loadFromXML(in);
        }
        assertEquals("site", userData.getProperty("role"));
    }

    @Test
    void aValueTheInstanceHasNotIsNull() throws Exception {
        MetadataStandIn.ABSENT.add("public-ipv4");
        try {
            assertNull(EC2InstanceMetadata.getPublicIPv4());
        } finally {
            // Removed in finally because the set is shared by the one server kept for the whole
            // run, and would otherwise hide public-ipv4 from later tests.
            MetadataStandIn.ABSENT.remove("public-ipv4");
        }
    }
}
