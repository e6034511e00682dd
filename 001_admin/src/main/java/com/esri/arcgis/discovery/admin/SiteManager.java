package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The site this machine belongs to: the configuration store that the connection file in the etc
 * folder names, and the managers over it. The site is ready once that store is connected.
 */
public class SiteManager {

    private static SiteManager instance = null;

    private ConfigStore configStore = null;
    private ServerMachineManager serverMachineManager = null;

    private SiteManager() {
        reinitialize();
    }

    public static synchronized SiteManager getInstance() {
        if (instance == null) {
            instance = new SiteManager();
        }
        return instance;
    }

    /** Connects again to the configuration store that the connection file names; a failure is logged and leaves the site not ready. */
    public synchronized void reinitialize() {
        configStore = null;
        serverMachineManager = null;
        if (!ConfigStoreFactory.isConnected()) {
            return;
        }
        try {
            ConfigStore store = ConfigStoreFactory.getConfigStore();
            serverMachineManager = new ServerMachineManager(store);
            configStore = store;
        } catch (Exception e) {
            LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                    PathFinder.getDefaultStatsDir()).log(Level.SEVERE, AgsadminLogCode.SITE_INITIALIZATION_FAILED, e);
        }
    }

    /** Whether this machine has a connection file, that is, belongs to a site. */
    public boolean isSiteConfigured() {
        return ConfigStoreFactory.isConnected();
    }

    public synchronized boolean isSiteReady() {
        return configStore != null;
    }

    /** The connected configuration store, or null when the site is not ready. */
    public synchronized ConfigStore getConfigStore() {
        return configStore;
    }

    public synchronized ServerMachineManager getServerMachineManager() throws AdminException {
        if (serverMachineManager == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        return serverMachineManager;
    }

    /** Deletes the connection file and lets go of the site's store. */
    public synchronized void disconnectFromSite() throws AdminException {
        try {
            ConfigStoreFactory.deleteConfigStoreConnection();
        } catch (Exception e) {
            throw new AdminException(e.getMessage(), e);
        }
        configStore = null;
        serverMachineManager = null;
    }

    /** Brings this machine's local copy of the site up to date: copies the store's records to the connection's local config-store path. */
    public void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
        ConfigStore store = getConfigStore();
        if (store == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        String localConfigStorePath;
        try {
            localConfigStorePath = ConfigStoreFactory.getConfigStoreConnection().getLocalConfigStorePath();
        } catch (Exception e) {
            throw new AdminException(e.getMessage(), e);
        }
        store.copyTo(localConfigStorePath);
    }

    /** What a synchronization with the site is asked to do. */
    public class SyncWithSiteRequestParams {
    }
}
