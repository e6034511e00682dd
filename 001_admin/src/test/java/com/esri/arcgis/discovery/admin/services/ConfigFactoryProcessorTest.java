/*
 * Checks that writing a service configuration file fails with a DOM error, both from the
 * command-line entry point and from onAdd, and leaves the target folder empty. Datasource
 * validation still works: it reports an existing folder as valid and a missing one as invalid.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.DOMException;

class ConfigFactoryProcessorTest {

    @Test
    void configFilesStopAtTheWritersHiddenElementName(@TempDir Path dir) throws Exception {
        // The command's self-test writes a service's configuration file; the writer's element names
        // are hidden (""), and a DOM element cannot have an empty name.
        DOMException e = assertThrows(DOMException.class, () -> ConfigFactoryProcessor.main(new String[0]));
        // INVALID_CHARACTER_ERR is the DOM code raised when an element is created with a name that
        // is not a legal XML name.
        assertEquals(DOMException.INVALID_CHARACTER_ERR, e.code);

        Service service = new Service(new ServiceTypeInfo("MapServer"));
        service.setName("roads");
        ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
        assertThrows(DOMException.class, () -> processor.onAdd(dir.toString(), service));
        // The failed write leaves no partial file in the folder.
        assertEquals(0, Files.list(dir).count());

        DataItemValidationResult found = new DataItemValidationResult("data", dir.toString());
        // validateDatasource writes its verdict into the result object passed in. dir exists and
        // so is valid; the "missing" child was never created and so is not.
        processor.validateDatasource(dir.toString(), "folder", found);
        assertTrue(found.isValid());
        DataItemValidationResult missing = new DataItemValidationResult("data", dir.toString());
        processor.validateDatasource(dir.resolve("missing").toString(), "folder", missing);
        assertFalse(missing.isValid());
    }
}
