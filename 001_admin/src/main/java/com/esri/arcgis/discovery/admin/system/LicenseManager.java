package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.stubs.licensing.LicenseServer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The licence of this machine: asked of the licence server, and checked again every
 * {@value #CHECK_INTERVAL_MINUTES} minutes once started (the site manager starts it when the site is
 * connected). A check that is refused is logged.
 */
public class LicenseManager {

    static final long CHECK_INTERVAL_MINUTES = 60;

    final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    private final LicenseServer licenseServer = new LicenseServer();
    private ScheduledExecutorService scheduler = null;

    /** Asks the licence server for this machine's licence; refused when it grants none. */
    public void checkLicense() throws AdminException {
        if (licenseServer.getLicense() == null) {
            throw new AdminException(AgsadminLogCode.LICENSE_REFUSED);
        }
    }

    /** Checks the licence now and then periodically, in a background thread; once started, it stays so. */
    public synchronized void start() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, LicenseCheckTask.class.getSimpleName());
                thread.setDaemon(true);
                return thread;
            });
            scheduler.scheduleWithFixedDelay(new LicenseCheckTask(this), 0, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
    }
}
