package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The site this machine belongs to: the configuration store that the connection file in the etc
 * folder names, and the managers over it. The site is ready once that store is connected; the
 * resource managers it holds are initialized with the store then, and the licence manager starts
 * its periodic checks.
 */
public class SiteManager {

    /** The property under which the admin token manager is handed the site's key, encrypted. */
    static final String TOKEN_KEY_PROPERTY = "encryptionKey";

    private static SiteManager instance = null;

    private final List<ResourceManager> resourceManagers = Arrays.<ResourceManager>asList(AsyncJobsManager.getInstance(),
            ServiceManager.getInstance(), UploadsManager.getInstance(), RelationalDatastoreTypeResourceManager.getInstance(),
            PlatformServicesManager.getInstance());
    private final LicenseManager licenseManager = new LicenseManager();
    private ConfigStore configStore = null;
    private ServerMachineManager serverMachineManager = null;
    private SystemManager systemManager = null;
    private SiteSecurityManager securityManager = null;
    private TokenManager adminTokenManager = null;
    public static boolean toggleEnabled = false;
    public static boolean toggleFlag = false;
    public static boolean controlToggle = false;
    public static boolean guardFlag = false;
    public static boolean toggled = false;
    public static boolean G = false;
    public static boolean stateFlagEnabled = false;
    /** How long, in milliseconds, a site-wide workflow waits for the site's lock. */
    public static long _maxLockWaitTime = 60000;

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
        systemManager = null;
        securityManager = null;
        adminTokenManager = null;
        if (!ConfigStoreFactory.isConnected()) {
            return;
        }
        try {
            ConfigStore store = ConfigStoreFactory.getConfigStore();
            for (ResourceManager manager : resourceManagers) {
                manager.initialize(store, this);
            }
            // First reached here, so only a ready site loads the metric manager and its settings.
            MetricManager.getInstance().initialize(store, this);
            serverMachineManager = new ServerMachineManager(store);
            systemManager = new SystemManager(store);
            securityManager = new SiteSecurityManager(store);
            configStore = store;
            licenseManager.start();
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

    /** The site's clusters, in its store. */
    public synchronized ClusterManager getClusterManager() throws AdminException {
        if (configStore == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        return new ClusterManager(configStore);
    }

    /** The site's services; they are in its store once the site is ready. */
    public ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    /** The items uploaded to the site; they are in its store once the site is ready. */
    public UploadsManager getUploadsManager() {
        return UploadsManager.getInstance();
    }

    /** The site's relational datastore types; they are in its store once the site is ready. */
    public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager() {
        return RelationalDatastoreTypeResourceManager.getInstance();
    }

    public synchronized SystemManager getSystemManager() throws AdminException {
        if (systemManager == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        return systemManager;
    }

    public synchronized SiteSecurityManager getSecurityManager() throws AdminException {
        if (securityManager == null) {
            throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
        }
        return securityManager;
    }

    /**
     * The token manager that makes the site's admin tokens, under the site's key; created on first
     * use.
     */
    public synchronized TokenManager getAdminTokenManager() throws AdminException {
        if (adminTokenManager == null) {
            try {
                TokenManager tokenManager = new AGSTokenManager();
                ConfigStore store = getConfigStore();
                if (store == null) {
                    throw new AdminException(AgsadminLogCode.SITE_NOT_READY);
                }
                Map<String, String> props = new HashMap<String, String>();
                props.put(TOKEN_KEY_PROPERTY, new Cryptographer().encrypt(store.getSiteKey()));
                tokenManager.initialize(props, null, null);
                adminTokenManager = tokenManager;
            } catch (AGSSecurityException | RuntimeException e) {
                throw new AdminException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
            }
        }
        return adminTokenManager;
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
        systemManager = null;
        securityManager = null;
        adminTokenManager = null;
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
