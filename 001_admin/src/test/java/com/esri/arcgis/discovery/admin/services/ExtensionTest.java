/*
 * Writes a registry with one service type under the temporary home's types folder. It then builds
 * the MapServer Query extension from that registry and checks its properties, its upload limits,
 * the error for an unregistered extension, and the JSON round trip.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionTest {

    @Test
    void extensionBuiltFromTheTypeRegistry(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Files.createDirectory(home.resolve("types"));
        // Filter is JSON null in the registry and reads back as an empty string in the property
        // map checked below.
        Files.writeString(home.resolve("types").resolve("default.json"), "{'serviceTypes':[{'name':'MapServer',"
                + "'extensions':[{'name':'Query','maxUploadFileSize':5,'allowedUploadFileTypes':'zip',"
                + "'properties':{'MaxRecordCount':'1000','Filter':null}}]}]}");

        Extension extension = new Extension("MapServer", "Query");
        assertEquals("Query", extension.getType());
        assertEquals(Map.of("MaxRecordCount", "1000", "Filter", ""), extension.getExtensionProperties());
        // The capabilities are the registry's info property of a hidden name ("").
        assertNull(extension.getCapabilities());
        // With null passed, both computed limits come straight from the registry entry: 5 for the
        // upload size and zip for the file types.
        assertEquals(5, extension.getComputedMaxUploadFileSize(null));
        assertEquals("zip", extension.getComputedAllowedUploadFileTypes(null));

        // Feature is not among MapServer's registered extensions, so construction fails with a
        // create-failure message whose cause carries the not-registered message.
        Exception unknown = assertThrows(Exception.class, () -> new Extension("MapServer", "Feature"));
        assertEquals(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), unknown.getMessage());
        assertEquals(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED.message(), unknown.getCause().getMessage());

        // Its JSON keys are hidden (""): the properties object is the one value left, and reading it
        // back takes that object for the type's name.
        JSONObject json = extension.toJSON(false);
        // Property names come back with their first letter lower-cased, so MaxRecordCount becomes
        // maxRecordCount.
        assertEquals(Map.of("", Map.of("maxRecordCount", "1000", "filter", "")), json.toMap());
        assertThrows(JSONException.class, () -> Extension.fromJSONString("MapServer", json.toString()));
    }
}
