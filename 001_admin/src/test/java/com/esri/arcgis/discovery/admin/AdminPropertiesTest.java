package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AdminPropertiesTest {

    @Test
    void propertiesFileNameIsHidden() {
        // The file's name is hidden (""), so the resource read is the package folder itself (on a class
        // folder, its listing of file names). No setting is there.
        RuntimeException e = assertThrows(RuntimeException.class, () -> AdminProperties.get(AdminProperties.DEFAULT_HTTP_PORT));
        assertEquals("Admin missing key property: DEFAULT_HTTP_PORT.", e.getMessage());
    }
}
