package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticMachineRenameObserverTest {

    @Test
    void beforeStartCannotReadTheMachineConfig(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        AutomaticMachineRenameObserver observer = new AutomaticMachineRenameObserver();
        observer.load(Map.of(), new NodeAgentContext(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), null, null)));
        // The connection file's and the machine config's names are hidden (""): the store counts as
        // connected once the etc folder exists, and the machine config read is the etc folder itself,
        // which does not parse. Off AWS the start is refused; on AWS the failure is passed over.
        NodeAgentException refused = assertThrows(NodeAgentException.class, observer::beforeStart);
        assertEquals(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.message(), refused.getCause().getMessage());
        System.setProperty(NodeAgentContext.AWS_PROPERTY, "true");
        try {
            assertTrue(observer.beforeStart());
        } finally {
            System.clearProperty(NodeAgentContext.AWS_PROPERTY);
        }
    }
}
