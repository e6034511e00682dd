/*
 * Deletes up to four directory trees, given at construction, in a fixed order: incoming store,
 * incoming dirs, temp dir, then temp root. A null path is skipped.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.util.FileUtil;

class DirectoryCleanupThread extends Thread {

    final ServiceManager manager;

    final String incomingStorePath;

    final String incomingDirsPath;

    final String tmpDir;

    final String tmpDirRoot;

    DirectoryCleanupThread(ServiceManager manager, String incomingStorePath, String incomingDirsPath, String tmpDir, String tmpDirRoot) {
        this.manager = manager;
        this.incomingStorePath = incomingStorePath;
        this.incomingDirsPath = incomingDirsPath;
        this.tmpDir = tmpDir;
        this.tmpDirRoot = tmpDirRoot;
    }

    public void run() {
        // One try covers all four deletions, so an exception from one deletion skips the ones
        // after it. The exception is logged only at debug level, and the thread then ends without
        // rethrowing.
        try {
            if (this.incomingStorePath != null) {
                FileUtil.deleteDir(this.incomingStorePath);
            }
            if (this.incomingDirsPath != null) {
                FileUtil.deleteDir(this.incomingDirsPath);
            }
            if (this.tmpDir != null) {
                FileUtil.deleteDir(this.tmpDir);
            }
            if (this.tmpDirRoot != null) {
                FileUtil.deleteDir(this.tmpDirRoot);
            }
        } catch (Exception e) {
            this.manager.logger.debug(e);
        }
    }
}
