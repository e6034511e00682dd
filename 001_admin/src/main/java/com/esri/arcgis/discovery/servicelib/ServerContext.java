package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.stubs.serverobject.ServerObjectHost;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A context made by {@link ServerContextFactory}: it creates utility objects, in its server-object
 * process (then callers get RMI stubs) or, for {@link ServerContextType#INPROC}, in this JVM.
 */
public class ServerContext {

    private final String contextID;
    private final int maxInstances;
    private final Process process;
    private final ServerObjectHost.Objects host;
    private int instances = 0;

    ServerContext(String contextID, int maxInstances, Process process, ServerObjectHost.Objects host) {
        this.contextID = contextID;
        this.maxInstances = maxInstances;
        this.process = process;
        this.host = host;
    }

    public String getContextID() {
        return contextID;
    }

    public synchronized UtilityObject createUtilityObject(String className, Map<String, String> props)
            throws AGSException, RemoteException {
        if (instances >= maxInstances)
            throw new AGSCapacityException("Context " + contextID + " already holds " + maxInstances + " instance(s)");
        UtilityObject object;
        try {
            if (host != null) {
                object = (UtilityObject) host.create(className, props);
            } else {
                object = (UtilityObject) Class.forName(className).getDeclaredConstructor().newInstance();
                object.init(props);
            }
        } catch (RemoteException | AGSException e) {
            throw e;
        } catch (Exception e) {
            throw new AGSException(e);
        }
        instances++;
        return object;
    }

    /** Ends the context: its process is asked to end and given ten seconds before it is killed. */
    public void release() throws AGSException {
        end(true);
    }

    /** Ends the context at once: its process is killed. */
    public void terminate() throws AGSException {
        end(false);
    }

    private void end(boolean orderly) throws AGSException {
        ServerContextFactory.forget(contextID);
        if (process == null)
            return;
        try {
            if (orderly) {
                process.getOutputStream().close(); // the host ends when its input ends
                process.waitFor(10, TimeUnit.SECONDS);
            }
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException e) {
            process.destroyForcibly();
            throw new AGSException("Context " + contextID + " did not end", e);
        }
    }
}
