/*
 * Runs one retry attempt of a service backup. It repeats the task's purge-then-backup steps using
 * the task's own fields and reports the outcome as a Boolean instead of throwing.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.concurrent.Callable;

class BackupRetryCallable implements Callable<Boolean> {

    final ServiceBackupTask task;

    BackupRetryCallable(ServiceBackupTask task) {
        this.task = task;
    }

    public Boolean call() throws Exception {
        try {
            // Purge runs before the backup, in the same order as the task's first attempt.
            if (this.task.purgeServiceName != null) {
                ServiceManager.removeServerDirsBackup(this.task.manager, this.task.purgeServiceName);
            }
            ServiceManager.backupServerDirs(this.task.manager, this.task.folderName, this.task.service, this.task.lastEditedTimeStamp);
            return Boolean.valueOf(true);
        } catch (Exception e) {
        }
        // Any exception from the purge or the backup ends up here, so a failed attempt returns
        // false rather than propagating.
        return Boolean.valueOf(false);
    }
}
