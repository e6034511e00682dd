/*
 * Runs one retry attempt for removing a service's backed-up server directories. It returns true on
 * success and false on any exception, for the removal task's retry loop.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.Callable;

class RemovalRetryCallable implements Callable<Boolean> {

    final ServiceDirsRemovalTask task;

    RemovalRetryCallable(ServiceDirsRemovalTask task) {
        this.task = task;
    }

    public Boolean call() throws Exception {
        try {
            ServiceManager.removeServerDirsBackup(this.task.manager, this.task.fqServiceName);
            return Boolean.valueOf(true);
        } catch (Exception e) {}
        return Boolean.valueOf(false);
    }
}
