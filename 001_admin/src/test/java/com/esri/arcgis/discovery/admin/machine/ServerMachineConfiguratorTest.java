package com.esri.arcgis.discovery.admin.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.util.PathFinder;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMachineConfiguratorTest {

    @Test
    void allocatesFreePortsButTheConfigFileIsTheEtcFolder(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        try (ServerSocket taken = new ServerSocket(0)) {
            int port = taken.getLocalPort();
            // The app server's port names are hidden: the one name "" gets the first port of the
            // range that is neither taken nor excluded. The file name is hidden too, so the write
            // goes to the etc folder itself and fails, after the ports were set.
            ServerMachineConfig config = new ServerMachineConfig("localhost", port, port + 5);
            AdminException failed = assertThrows(AdminException.class,
                    () -> ServerMachineConfigurator.configure(config, Set.of(port + 1)));
            assertEquals(AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params("localhost").message(), failed.getMessage());
            assertEquals(Map.of("", port + 2), config.getAllPorts());
            assertTrue(Files.isDirectory(home.resolve("etc")));

            // A port already mapped must be free; a range with no free port is refused.
            config.getAllPorts().put("", port);
            assertCause(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message(), config);
            assertCause(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message(), new ServerMachineConfig("localhost", port, port));
            assertCause(AgsadminLogCode.MACHINE_NOT_LOCAL.params("192.0.2.1").message(), new ServerMachineConfig("192.0.2.1", port, port));
        }

        // Reading opens the etc folder as XML: the parse fails.
        AdminException read = assertThrows(AdminException.class, ServerMachineConfigurator::getServerMachineConfig);
        assertEquals(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.message(), read.getMessage());
    }

    private static void assertCause(String message, ServerMachineConfig config) {
        AdminException failed = assertThrows(AdminException.class, () -> ServerMachineConfigurator.configure(config, null));
        assertEquals(message, failed.getCause().getMessage());
    }
}
