/*
 * Backs up a service's server directories, first removing an older backup when a purge name is
 * given. The first attempt runs inline and logs each step. If it fails, the task logs a warning
 * and passes a BackupRetryCallable, which reads this task's fields, to CallableUtil.retryUntil
 * with 30 and 5000 as arguments. Success after retries and final failure are only logged; call
 * returns null in every path.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class ServiceBackupTask implements Callable {

    final ServiceManager manager;

    /**
     * Optional. When non-null, its backup is removed before the new backup is made, both in the
     * first attempt and in every retry.
     */
    final FQServiceName purgeServiceName;

    /**
     * Used only in log messages and in the retry label; the backup itself is driven by folderName,
     * service and the timestamp.
     */
    final FQServiceName fqServiceName;

    final String folderName;

    final Service service;

    /**
     * Passed through unchanged to backupServerDirs, both on the first attempt and on retries.
     */
    final long lastEditedTimeStamp;

    ServiceBackupTask(ServiceManager manager, FQServiceName purgeServiceName, FQServiceName fqServiceName, String folderName, Service service, long lastEditedTimeStamp) {
        this.manager = manager;
        this.purgeServiceName = purgeServiceName;
        this.fqServiceName = fqServiceName;
        this.folderName = folderName;
        this.service = service;
        this.lastEditedTimeStamp = lastEditedTimeStamp;
    }

    public Object call() throws Exception {
        try {
            if (this.purgeServiceName != null) {
                this.manager.logger.log(Level.INFO, AgsadminLogCode.STARTING_TO_REMOVE_SERVER_DIRS_BACKUP_FOR_SERVICE.params(this.purgeServiceName.getFQSN()), new String[0]);
                ServiceManager.removeServerDirsBackup(this.manager, this.purgeServiceName);
                this.manager.logger.log(Level.INFO, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(this.purgeServiceName.getFQSN()), new String[0]);
            }
            // The start of the backup is logged only after any purge has succeeded, since an
            // exception from the purge jumps straight to the catch.
            this.manager.logger.log(Level.INFO, AgsadminLogCode.STARTING_TO_BACKUP_SERVER_DIRS_FOR_SERVICE.params(this.fqServiceName.getFQSN()), new String[0]);
            ServiceManager.backupServerDirs(this.manager, this.folderName, this.service, this.lastEditedTimeStamp);
            this.manager.logger.log(Level.INFO, AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(this.fqServiceName.getFQSN()), new String[0]);
        } catch (Exception e) {
            // A failure in either the purge or the backup lands here. The retry repeats both
            // steps, so a purge that already succeeded is attempted again on each retry.
            this.manager.logger.debug(e);
            this.manager.logger.log(Level.WARNING, AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING.params(this.fqServiceName.getFQSN()), new String[0]);
            try {
                // 30 and 5000 are passed to the helper as given. The label is the full service
                // name placed between two fixed message parts, and each attempt is a
                // BackupRetryCallable that reports failure as false instead of throwing.
                CallableUtil.retryUntil(30, 5000, messageParts[0] + this.fqServiceName.getFQSN() + messageParts[1], new BackupRetryCallable(this));
                // Reached only when retryUntil returns normally.
                this.manager.logger.log(Level.WARNING, AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES.params(this.fqServiceName.getFQSN()), new String[0]);
            } catch (Exception ex) {
                // Failures from the retry helper are logged, not rethrown, so the caller gets null
                // whether or not the backup finally succeeded.
                this.manager.logger.debug(ex);
                this.manager.logger.log(Level.SEVERE, AgsadminLogCode.SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES.params(this.fqServiceName.getFQSN()), new String[0]);
            }
        }
        return null;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // XORs each character with one of five keys chosen by its index modulo 5 and interns the
        // result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The two parts wrap the full service name to form the retry label passed to retryUntil.
     */
    private static final String[] messageParts = { decode(""), decode("") };
}
