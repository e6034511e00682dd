/*
 * Adapts a file-system persistence object to the site's configuration-store interface. A
 * connection is checked and opened by the shared open helper, which validate,
 * validateWithoutSiteStamp and connect all go through. Only connect keeps the opened store. The
 * data methods forward to that kept store through connected, so none of them works until connect
 * has succeeded, and each call before then fails with the not-connected error. The super user, the
 * server directories of one type and the backup switch are not forwarded directly; they are
 * computed here from other calls on this same object.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configuration store of a site. A FILESYSTEM connection whose store class is
 * {@link FSConfigPersistence} opens the folder that its connection string names; other connections
 * are refused.
 */
public class ServerConfigStore implements ConfigStore {

    /** The system property that tells whether the site backs up its server directories' files in the store. */
    static final String BACKUP_SERVER_DIRECTORIES = "backupServerDirectories";

    /**
     * The store kept by connect. It is null until a connect succeeds, and connected() refuses
     * every forwarded call while it is null. A later successful connect replaces it.
     */
    private FSConfigPersistence persistence = null;
    /**
     * The mode passed to the two-argument connect. The one-argument connect always sets it to
     * false.
     */
    private boolean cacheMode = false;

    /**
     * Opens a new store only to check it and then drops it, so validating never changes which
     * store this object is connected to.
     */
    @Override
    public void validate(ConfigStoreConnection storeConn) throws AdminException {
        FSConfigPersistence store = open(storeConn);
        // A null stamp on the connection skips the comparison. Otherwise the connection's stamp
        // must equal the stamp read from the opened store, and any difference fails with the
        // connection's stamp in the message.
        if (storeConn.getSiteStamp() != null && !storeConn.getSiteStamp().equals(store.getSiteStamp())) {
            throw new AdminException(AgsadminLogCode.SITE_STAMP_MISMATCH.params(storeConn.getSiteStamp()));
        }
    }

    /**
     * Runs the same type, class and usability checks as validate, but never compares site stamps.
     * The opened store is discarded.
     */
    @Override
    public void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws AdminException {
        open(storeConn);
    }

    @Override
    public void connect(ConfigStoreConnection storeConn) throws AdminException {
        // Connects outside cache mode.
        connect(storeConn, false);
    }

    @Override
    public void connect(ConfigStoreConnection storeConn, boolean isCacheMode) throws AdminException {
        // open throws before either field is assigned, so a failed connect leaves any earlier
        // connection and its mode in place.
        persistence = open(storeConn);
        cacheMode = isCacheMode;
    }

    /**
     * From here on, the calls forward to the connected store unchanged. Each one throws the
     * not-connected error if connect has not succeeded.
     */
    @Override
    public String getSiteKey() throws AdminException {
        return connected().getSiteKey();
    }

    @Override
    public String getSitePassword() throws AdminException {
        return connected().getSitePassword();
    }

    @Override
    public void putServerMachine(ServerMachine machine) throws AdminException {
        connected().putServerMachine(machine);
    }

    @Override
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        return connected().getServerMachine(machineName);
    }

    @Override
    public ServerMachine[] getAllServerMachines() throws AdminException {
        return connected().getAllServerMachines();
    }

    @Override
    public boolean removeServerMachine(String machineName) throws AdminException {
        return connected().removeServerMachine(machineName);
    }

    @Override
    public void copyTo(String folder) throws AdminException {
        connected().copyTo(folder);
    }

    /**
     * Job records are keyed by jobId. The job's name, status, attributes, messages, errors and
     * result are written and read through separate calls, and nothing here checks that putAsyncJob
     * registered the job first.
     */
    @Override
    public void putAsyncJob(String jobId) throws AdminException {
        connected().putAsyncJob(jobId);
    }

    @Override
    public String[] getAllAsyncJobs() throws AdminException {
        return connected().getAllAsyncJobs();
    }

    @Override
    public void putAsyncJobName(String jobId, String name) throws AdminException {
        connected().putAsyncJobName(jobId, name);
    }

    @Override
    public String getAsyncJobName(String jobId) throws AdminException {
        return connected().getAsyncJobName(jobId);
    }

    @Override
    public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
        connected().putAsyncJobStatus(jobId, status);
    }

    @Override
    public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
        return connected().getAsyncJobStatus(jobId);
    }

    @Override
    public void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException {
        connected().putAsyncJobAttr(jobId, key, value);
    }

    @Override
    public Object getAsyncJobAttr(String jobId, String key) throws AdminException {
        return connected().getAsyncJobAttr(jobId, key);
    }

    @Override
    public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
        return connected().getAsyncJobAttrs(jobId);
    }

    @Override
    public void putAsyncJobMessage(String jobId, String message) throws AdminException {
        connected().putAsyncJobMessage(jobId, message);
    }

    @Override
    public String[] getAsyncJobMessages(String jobId) throws AdminException {
        return connected().getAsyncJobMessages(jobId);
    }

    @Override
    public void putAsyncJobError(String jobId, String error) throws AdminException {
        connected().putAsyncJobError(jobId, error);
    }

    @Override
    public String[] getAsyncJobErrors(String jobId) throws AdminException {
        return connected().getAsyncJobErrors(jobId);
    }

    @Override
    public void putAsyncJobResult(String jobId, Object result) throws AdminException {
        connected().putAsyncJobResult(jobId, result);
    }

    @Override
    public Object getAsyncJobResult(String jobId) throws AdminException {
        return connected().getAsyncJobResult(jobId);
    }

    @Override
    public Metric[] getAllMetrics() throws AdminException {
        return connected().getAllMetrics();
    }

    @Override
    public boolean existsMetric(String metricName) throws AdminException {
        return connected().existsMetric(metricName);
    }

    @Override
    public Metric getMetric(String metricName) throws AdminException {
        return connected().getMetric(metricName);
    }

    @Override
    public void putMetric(Metric metric) throws AdminException {
        connected().putMetric(metric);
    }

    @Override
    public void removeMetric(String metricName) throws AdminException {
        connected().removeMetric(metricName);
    }

    /**
     * Forwarded as is. This class does not track which metric locks are held, so pairing each
     * acquire with releaseMetricLock is left to the caller.
     */
    @Override
    public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException {
        connected().acquireMetricLock(metricName, timeoutMillis);
    }

    @Override
    public void releaseMetricLock(String metricName) throws AdminException {
        connected().releaseMetricLock(metricName);
    }

    @Override
    public LogConfig getLogConfig() throws AdminException {
        return connected().getLogConfig();
    }

    @Override
    public void putLogConfig(LogConfig logConfig) throws AdminException {
        connected().putLogConfig(logConfig);
    }

    @Override
    public SystemProperties getSystemProperties() throws AdminException {
        return connected().getSystemProperties();
    }

    @Override
    public DeploymentConfig getDeploymentConfig() throws AdminException {
        return connected().getDeploymentConfig();
    }

    @Override
    public void putDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException {
        connected().putDeploymentConfig(deploymentConfig);
    }

    /**
     * Builds a new User on every call, from the site key, and then sets the site password on it.
     * Both values are read through connected(), so this fails the same way before connect.
     */
    @Override
    public User getSuperUser() throws AdminException {
        User user = new User(getSiteKey());
        user.setPassword(getSitePassword());
        return user;
    }

    @Override
    public SecurityConfig getSecurityConfig() throws AdminException {
        return connected().getSecurityConfig();
    }

    @Override
    public List<PlatformService> getAllPlatformServices() throws AdminException {
        return connected().getAllPlatformServices();
    }

    @Override
    public PlatformService getPlatformService(String id) throws AdminException {
        return connected().getPlatformService(id);
    }

    @Override
    public void putPlatformService(PlatformService service) throws AdminException {
        connected().putPlatformService(service);
    }

    @Override
    public State getPlatformServiceStatus(String id) throws AdminException {
        return connected().getPlatformServiceStatus(id);
    }

    @Override
    public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException {
        connected().putPlatformServiceStatus(service, state);
    }

    /**
     * Forwarded as is. As with metric locks, nothing here records that the lock is held, so the
     * caller must release it.
     */
    @Override
    public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException {
        connected().acquireSiteWorkflowLock(timeoutMillis);
    }

    @Override
    public void releaseSiteWorkflowLock() throws AdminException {
        connected().releaseSiteWorkflowLock();
    }

    @Override
    public Folder[] getAllFolders() throws AdminException {
        return connected().getAllFolders();
    }

    @Override
    public void putFolder(Folder folder) throws AdminException {
        connected().putFolder(folder);
    }

    @Override
    public Service[] getAllServices(String folder) throws AdminException {
        return connected().getAllServices(folder);
    }

    @Override
    public Service getService(String folder, String name, String type) throws AdminException {
        return connected().getService(folder, name, type);
    }

    @Override
    public void putService(String folder, Service service) throws AdminException {
        connected().putService(folder, service);
    }

    @Override
    public long getServiceLastEditedTime(String folder, String name, String type) throws AdminException {
        return connected().getServiceLastEditedTime(folder, name, type);
    }

    @Override
    public void removeService(String folder, String name, String type) throws AdminException {
        connected().removeService(folder, name, type);
    }

    @Override
    public ServiceItemInfo getServiceItemInfo(String folder, String name, String type) throws AdminException {
        return connected().getServiceItemInfo(folder, name, type);
    }

    @Override
    public void putServiceItemInfo(String folder, String name, String type, ServiceItemInfo itemInfo) throws AdminException {
        connected().putServiceItemInfo(folder, name, type, itemInfo);
    }

    @Override
    public Cluster getCluster(String clusterName) throws AdminException {
        return connected().getCluster(clusterName);
    }

    @Override
    public Cluster[] getAllClusters() throws AdminException {
        return connected().getAllClusters();
    }

    @Override
    public ServerDirectory[] getAllServerDirectories() throws AdminException {
        return connected().getAllServerDirectories();
    }

    @Override
    public void putServerDirectory(ServerDirectory directory) throws AdminException {
        connected().putServerDirectory(directory);
    }

    /**
     * Filters the full directory list in memory instead of asking the store. The result keeps the
     * order of getAllServerDirectories. Enum constants compare by identity, so a null type matches
     * only directories whose type is null. Example: with directories CACHE, JOBS, CACHE and type
     * CACHE, the result holds the first and third.
     */
    @Override
    public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException {
        List<ServerDirectory> directories = new ArrayList<ServerDirectory>();
        for (ServerDirectory directory : getAllServerDirectories()) {
            if (directory.getType() == type) {
                directories.add(directory);
            }
        }
        // When nothing matches, the result is an empty array, never null.
        return directories.toArray(new ServerDirectory[0]);
    }

    /** Whether the site's system property {@value #BACKUP_SERVER_DIRECTORIES} is true. */
    @Override
    public boolean doBackupServerDirectories() throws AdminException {
        SystemProperties properties = getSystemProperties();
        // Both tests are needed. getString throws when the property is missing, and
        // Boolean.parseBoolean returns true only for a case-insensitive "true". So "TRUE" turns
        // backup on, while "yes", "1" or an absent property gives false.
        return properties.has(BACKUP_SERVER_DIRECTORIES)
                && Boolean.parseBoolean(properties.getString(BACKUP_SERVER_DIRECTORIES));
    }

    @Override
    public void putKmzBackup(String itemName, String localPath) throws AdminException {
        connected().putKmzBackup(itemName, localPath);
    }

    @Override
    public Item getUploadedItem(String itemID) throws AdminException {
        return connected().getUploadedItem(itemID);
    }

    @Override
    public void putUploadedItem(Item item) throws AdminException {
        connected().putUploadedItem(item);
    }

    @Override
    public Item[] getAllPkgs() throws AdminException {
        return connected().getAllPkgs();
    }

    @Override
    public void putPkg(Item item) throws AdminException {
        connected().putPkg(item);
    }

    @Override
    public boolean existsPkg(String itemID) throws AdminException {
        return connected().existsPkg(itemID);
    }

    @Override
    public RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException {
        return connected().getRelationalDatastoreType(typeId);
    }

    @Override
    public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException {
        return connected().getAllRelationalDatastoreTypes();
    }

    @Override
    public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
        connected().putRelationalDatastoreType(type);
    }

    @Override
    public void removeRelationalDatastoreType(String typeId) throws AdminException {
        connected().removeRelationalDatastoreType(typeId);
    }

    /**
     * This class neither reads nor closes the stream; it passes it straight to the persistence
     * layer.
     */
    @Override
    public void putRelationalDatastoreTypeFile(String name, InputStream data) throws AdminException {
        connected().putRelationalDatastoreTypeFile(name, data);
    }

    /**
     * The returned stream comes straight from the persistence layer, and nothing here closes it.
     */
    @Override
    public InputStream getRelationalDatastoreTypeFile(String name) throws AdminException {
        return connected().getRelationalDatastoreTypeFile(name);
    }

    @Override
    public void removeRelationalDatastoreTypeFile(String name) throws AdminException {
        connected().removeRelationalDatastoreTypeFile(name);
    }

    /**
     * The gate for every forwarded call. It returns the kept store or throws the not-connected
     * error, so callers never receive a null store.
     */
    private FSConfigPersistence connected() throws AdminException {
        if (persistence == null) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_CONNECTED);
        }
        return persistence;
    }

    /**
     * Every call builds a new persistence object, which is why validate and
     * validateWithoutSiteStamp leave the connected store untouched.
     */
    private static FSConfigPersistence open(ConfigStoreConnection storeConn) throws AdminException {
        // The connection is checked before any getter is called on it.
        Args.checkForNull(storeConn);
        // Both conditions must hold. The type must be FILESYSTEM, and the class name must exactly
        // equal FSConfigPersistence's fully qualified name. An AMAZON or AZURE connection, a
        // different class name, or a null class name is refused, and the message carries both the
        // type and the class name.
        if (storeConn.getType() != ConfigStoreType.FILESYSTEM
                || !FSConfigPersistence.class.getName().equals(storeConn.getConfigStoreClass())) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_SUPPORTED.params(storeConn.getType(),
                    storeConn.getConfigStoreClass()));
        }
        // The connection string is handed to the new store as its location. Usability is checked
        // right away, so an inaccessible store fails here, with the connection string in the
        // message, rather than on a later read.
        FSConfigPersistence store = new FSConfigPersistence(storeConn.getConnectionString());
        if (!store.isUsable()) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(storeConn.getConnectionString()));
        }
        return store;
    }
}
