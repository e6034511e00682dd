/*
 * Waits 300000 ms (five minutes) and then asks the server context factory to terminate each listed
 * context ID in array order.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

class ContextTerminationTask implements Runnable {

    final ServiceManager manager;

    final String[] contextIDs;

    ContextTerminationTask(ServiceManager manager, String[] contextIDs) {
        this.manager = manager;
        this.contextIDs = contextIDs;
    }

    public void run() {
        try {
            // An interrupt during the sleep is caught by the outer handler, so in that case no
            // context is terminated.
            Thread.sleep(300000L);
            for (String contextID : this.contextIDs) {
                try {
                    // Each termination has its own catch, so one failing ID does not stop the
                    // rest.
                    ServerContextFactory.terminateContext(contextID);
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }
    }
}
