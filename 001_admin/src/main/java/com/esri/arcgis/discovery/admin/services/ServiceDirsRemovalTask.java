/*
 * Removes the backed-up server directories of one service. It makes one attempt with INFO logging.
 * If that throws, it logs a warning and passes a RemovalRetryCallable to CallableUtil.retryUntil
 * with arguments 30 and 5000. It then logs a warning on later success or a severe entry when the
 * retries fail. call returns null in each path, so the outcome shows only in the log.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class ServiceDirsRemovalTask implements Callable {

    final ServiceManager manager;

    /**
     * Names the backup to remove and also appears in every log entry and in the retry label.
     */
    final FQServiceName fqServiceName;

    ServiceDirsRemovalTask(ServiceManager manager, FQServiceName fqServiceName) {
        this.manager = manager;
        this.fqServiceName = fqServiceName;
    }

    public Object call() throws Exception {
        try {
            this.manager.logger.log(Level.INFO, AgsadminLogCode.STARTING_TO_REMOVE_SERVER_DIRS_BACKUP_FOR_SERVICE.params(this.fqServiceName.getFQSN()), new String[0]);
            ServiceManager.removeServerDirsBackup(this.manager, this.fqServiceName);
            this.manager.logger.log(Level.INFO, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS.params(this.fqServiceName.getFQSN()), new String[0]);
        } catch (Exception e) {
            this.manager.logger.debug(e);
            // The retry callable repeats the same removeServerDirsBackup call with this task's
            // manager and service name.
            this.manager.logger.log(Level.WARNING, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING.params(this.fqServiceName.getFQSN()), new String[0]);
            try {
                // The label is the full service name between two fixed parts. 30 and 5000 are
                // passed through as given.
                CallableUtil.retryUntil(30, 5000, messageParts[0] + this.fqServiceName.getFQSN() + messageParts[1], new RemovalRetryCallable(this));
                // Logged at WARNING rather than INFO because success came only after at least one
                // failed attempt.
                this.manager.logger.log(Level.WARNING, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES.params(this.fqServiceName.getFQSN()), new String[0]);
            } catch (Exception ex) {
                // Swallowed after logging, so call still returns null.
                this.manager.logger.debug(ex);
                this.manager.logger.log(Level.SEVERE, AgsadminLogCode.REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES.params(this.fqServiceName.getFQSN()), new String[0]);
            }
        }
        return null;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, and the
        // result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Prefix and suffix placed around the full service name to build the retry label.
     */
    private static final String[] messageParts = { decode(""), decode("") };
}
