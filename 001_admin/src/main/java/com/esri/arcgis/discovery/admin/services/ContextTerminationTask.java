package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;

class ContextTerminationTask implements Runnable {

    final ServiceManager manager;

    final String[] contextIDs;

    ContextTerminationTask(ServiceManager paramServiceManager, String[] paramArrayOfString) {
        this.manager = paramServiceManager;
        this.contextIDs = paramArrayOfString;
    }

    public void run() {
        try {
            Thread.sleep(300000L);
            String[] arrayOfString;
            int i = (arrayOfString = this.contextIDs).length;
            for (int j = 0; j < i; j++) {
                String str = arrayOfString[j];
                try {
                    ServerContextFactory.terminateContext(str);
                } catch (Exception localException2) {
                }
            }
        } catch (Exception localException1) {
        }
    }
}
