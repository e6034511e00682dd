/*
 * Runs a user store that forwards its requests to a separate server-object process, with a
 * temporary home directory. Initialization, user listing and connection testing all fail the same
 * way: an AGSSecurityException wrapping an AGSException whose cause is a ClassNotFoundException.
 * After cleanup, the test checks that no such child process is still running.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DotNetUserStoreTest {

    @Test
    @Timeout(120)
    void requestsReachTheServerObjectProcessAndStopAtTheHiddenProviderName(@TempDir Path home) throws Exception {
        // The store finds its files through this system property, so it is set before the store is
        // built. It stays set for later tests in the same JVM.
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        DotNetUserStore store = new DotNetUserStore();
        // The provider's class name is hidden (""): the server-object process started for the store
        // cannot create a provider of that name, so every request stops there, unanswered.
        AGSSecurityException initFailure = assertThrows(AGSSecurityException.class,
                () -> store.initialize(Map.of("connectionString", "users")));
        assertProviderNotFound(initFailure);
        List<User> users = new ArrayList<User>();
        // The list is passed in for the store to fill. The failed listing must leave it untouched.
        assertProviderNotFound(assertThrows(AGSSecurityException.class, () -> store.getAllUsers(users, "a", 0)));
        assertTrue(users.isEmpty());
        assertProviderNotFound(assertThrows(AGSSecurityException.class, () -> store.testConnection(Map.of())));
        store.cleanup();
        // each failed attempt ended its server-object process
        assertFalse(ProcessHandle.current().children().anyMatch(
                child -> child.info().commandLine().orElse("").contains("ServerObjectHost")));
    }

    /**
     * Unwraps two levels of causes. The security exception's cause must be an AGSException, and
     * that exception's cause must be the ClassNotFoundException carrying the empty provider name
     * as its message.
     */
    private static void assertProviderNotFound(AGSSecurityException failure) {
        assertTrue(failure.getCause() instanceof AGSException);
        Throwable notFound = failure.getCause().getCause();
        assertTrue(notFound instanceof ClassNotFoundException);
        assertEquals("", notFound.getMessage());
    }
}
