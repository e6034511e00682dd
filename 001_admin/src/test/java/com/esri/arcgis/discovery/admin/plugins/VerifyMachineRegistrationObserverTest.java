package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyMachineRegistrationObserverTest {

    @Test
    void beforeStartCannotOpenTheConnectionFile(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        VerifyMachineRegistrationObserver observer = new VerifyMachineRegistrationObserver();
        observer.load(Map.of(), new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), null, null)));
        // The connection file's name is hidden (""): the store counts as connected once the etc folder
        // exists, and opening the connection file opens that folder, which fails on the first pass.
        // Off AWS the start is refused; on AWS the failure is passed over and the site is kept.
        NodeAgentException refused = assertThrows(NodeAgentException.class, observer::beforeStart);
        assertInstanceOf(InvalidSiteException.class, refused.getCause());
        assertInstanceOf(FileNotFoundException.class, refused.getCause().getCause());
        System.setProperty(NodeAgentContext.AWS_PROPERTY, "true");
        try {
            assertTrue(observer.beforeStart());
        } finally {
            System.clearProperty(NodeAgentContext.AWS_PROPERTY);
        }
        assertTrue(Files.isDirectory(home.resolve("etc")));
    }
}
