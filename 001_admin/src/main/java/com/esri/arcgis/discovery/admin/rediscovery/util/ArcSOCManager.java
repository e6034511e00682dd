package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

/**
 * Ends the server-object processes: the live server contexts of {@link ServerContextFactory}.
 */
public class ArcSOCManager {

    public ArcSOCManager() {
    }

    /**
     * Ends every live server context: each is asked to end while the time given (seconds) lasts,
     * and killed at once after that. Throws the first failure after trying them all.
     */
    public void killArcSOCProcesses(int timeoutSeconds) throws AGSException {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        AGSException failure = null;
        for (ServerContext context : ServerContextFactory.getContexts()) {
            try {
                if (System.currentTimeMillis() < deadline) {
                    context.release();
                } else {
                    context.terminate();
                }
            } catch (AGSException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
