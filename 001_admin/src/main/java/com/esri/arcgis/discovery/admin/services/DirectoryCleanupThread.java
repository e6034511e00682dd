package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.util.FileUtil;

class DirectoryCleanupThread extends Thread {

    final ServiceManager manager;

    final String incomingStorePath;

    final String incomingDirsPath;

    final String tmpDir;

    final String tmpDirRoot;

    DirectoryCleanupThread(ServiceManager paramServiceManager, String paramString1, String paramString2, String paramString3, String paramString4) {
        this.manager = paramServiceManager;
        this.incomingStorePath = paramString1;
        this.incomingDirsPath = paramString2;
        this.tmpDir = paramString3;
        this.tmpDirRoot = paramString4;
    }

    public void run() {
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
        } catch (Exception localException) {
            this.manager.logger.debug(localException);
        }
    }
}
