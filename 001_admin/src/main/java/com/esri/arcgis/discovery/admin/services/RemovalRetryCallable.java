package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.Callable;

class RemovalRetryCallable implements Callable<Boolean> {

    final ServiceDirsRemovalTask task;

    RemovalRetryCallable(ServiceDirsRemovalTask paramServiceDirsRemovalTask) {
        this.task = paramServiceDirsRemovalTask;
    }

    public Boolean call() throws Exception {
        try {
            ServiceManager.removeServerDirsBackup(this.task.manager, this.task.fqServiceName);
            return Boolean.valueOf(true);
        } catch (Exception localException) {}
        return Boolean.valueOf(false);
    }
}
