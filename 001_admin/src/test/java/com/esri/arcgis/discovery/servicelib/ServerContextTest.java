/*
 * Checks that a high-isolation server context runs a utility object in a separate process. The
 * object is created by class name, and the caller gets a remote stub. A call on that stub reports
 * the child's pid and init property back through the exception message. A second object is refused
 * with AGSCapacityException. Terminating the context ends the child, and terminating it again
 * fails.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ServerContextTest {

    /** The test's own utility object: shutdown() reports the process it runs in and its property. */
    public static class Probe extends UnicastRemoteObject implements UtilityObject {
        private static final long serialVersionUID = 1L;
        /**
         * Set by init in the child process and read by shutdown, so shutdown only works after
         * init.
         */
        private Map<String, String> props;

        public Probe() throws RemoteException {
        }

        public void init(Map<String, String> properties) {
            props = properties;
        }

        public Response handleRequest(Request request) {
            return null;
        }

        public void shutdown() throws AGSException {
            // The pid and the property are joined by one space so the test can split them, so the
            // property value must contain no space.
            throw new AGSException(ProcessHandle.current().pid() + " " + props.get("k"));
        }
    }

    @Test
    @Timeout(60)
    void objectInItsOwnProcess() throws Exception {
        ServerContext context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1,
                EsriProductCode.SERVER, "", null);
        // an empty class name (what DotNetUserStore's hidden provider name gives) cannot be created
        AGSException missing = assertThrows(AGSException.class, () -> context.createUtilityObject("", null));
        assertTrue(missing.getCause() instanceof ClassNotFoundException);

        UtilityObject probe = context.createUtilityObject(Probe.class.getName(), Map.of("k", "v"));
        // The returned object is a proxy rather than a Probe, so calls on it go to the other
        // process.
        assertFalse(probe instanceof Probe); // a stub
        String[] reply = assertThrows(AGSException.class, probe::shutdown).getMessage().split(" ");
        long pid = Long.parseLong(reply[0]);
        // A pid different from this JVM's shows that the object did not run in this process.
        assertNotEquals(ProcessHandle.current().pid(), pid);
        assertEquals("v", reply[1]);
        assertThrows(AGSCapacityException.class, () -> context.createUtilityObject(Probe.class.getName(), null));

        ServerContextFactory.terminateContext(context.getContextID());
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertThrows(AGSException.class, () -> ServerContextFactory.terminateContext(context.getContextID()));
    }
}
