package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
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

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A site's configuration store: where the site keeps its records.
 */
public interface ConfigStore {

    /** Checks that the connection names a usable store and, if it carries a site stamp, that the store's matches. */
    void validate(ConfigStoreConnection storeConn) throws AdminException;

    /** Checks that the connection names a usable store. */
    void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws AdminException;

    void connect(ConfigStoreConnection storeConn) throws AdminException;

    void connect(ConfigStoreConnection storeConn, boolean isCacheMode) throws AdminException;

    /** The site's secret key. */
    String getSiteKey() throws AdminException;

    /** The site's password, or null when the store has none. */
    String getSitePassword() throws AdminException;

    void putServerMachine(ServerMachine machine) throws AdminException;

    /** The machine of that name, or null when the site has no such machine. */
    ServerMachine getServerMachine(String machineName) throws AdminException;

    ServerMachine[] getAllServerMachines() throws AdminException;

    /** Deletes the machine's record; false when there was none. */
    boolean removeServerMachine(String machineName) throws AdminException;

    /** Copies the store's records into the given folder. */
    void copyTo(String folder) throws AdminException;

    /** Starts the record of a new async job: no name, status, attributes, messages, errors or result yet. */
    void putAsyncJob(String jobId) throws AdminException;

    /** The ids of every async job the store has a record of. */
    String[] getAllAsyncJobs() throws AdminException;

    void putAsyncJobName(String jobId, String name) throws AdminException;

    String getAsyncJobName(String jobId) throws AdminException;

    void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException;

    /** The job's status, or null before one is put. */
    AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException;

    void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException;

    /** The attribute's value, or null when the job has none of that key. */
    Object getAsyncJobAttr(String jobId, String key) throws AdminException;

    Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException;

    /** Adds a message to the job's messages. */
    void putAsyncJobMessage(String jobId, String message) throws AdminException;

    String[] getAsyncJobMessages(String jobId) throws AdminException;

    /** Adds an error to the job's errors. */
    void putAsyncJobError(String jobId, String error) throws AdminException;

    String[] getAsyncJobErrors(String jobId) throws AdminException;

    void putAsyncJobResult(String jobId, Object result) throws AdminException;

    /** The job's result, or null when it has none. */
    Object getAsyncJobResult(String jobId) throws AdminException;

    Metric[] getAllMetrics() throws AdminException;

    boolean existsMetric(String metricName) throws AdminException;

    /** The metric of that name, or null when the store has none. */
    Metric getMetric(String metricName) throws AdminException;

    void putMetric(Metric metric) throws AdminException;

    void removeMetric(String metricName) throws AdminException;

    /** Takes the metric's lock, waiting for it at most that long; refused when it stays taken. */
    void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException;

    void releaseMetricLock(String metricName) throws AdminException;

    /** The site's log settings, or null when the store has none. */
    LogConfig getLogConfig() throws AdminException;

    void putLogConfig(LogConfig logConfig) throws AdminException;

    /** The site's system properties; none when the store has none. */
    SystemProperties getSystemProperties() throws AdminException;

    /** How the site is deployed, or null when the store has no record of it. */
    DeploymentConfig getDeploymentConfig() throws AdminException;

    void putDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException;

    /** The site's super user: the user the site's admin tokens are issued to, with the site's password. */
    User getSuperUser() throws AdminException;

    /** The site's security configuration; refused when the store has none. */
    SecurityConfig getSecurityConfig() throws AdminException;

    /** Every platform service the store has a record of, in the order of their ids. */
    List<PlatformService> getAllPlatformServices() throws AdminException;

    /** The platform service of that id, or null when the store has none. */
    PlatformService getPlatformService(String id) throws AdminException;

    void putPlatformService(PlatformService service) throws AdminException;

    /** The state the site keeps for the platform service, or null before one is put. */
    State getPlatformServiceStatus(String id) throws AdminException;

    void putPlatformServiceStatus(PlatformService service, State state) throws AdminException;

    /** Takes the site's workflow lock, waiting for it at most that long; refused when it stays taken. */
    void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException;

    void releaseSiteWorkflowLock() throws AdminException;

    /** Every folder of services: the root folder (its name empty) first, then the others in the order of their names. */
    Folder[] getAllFolders() throws AdminException;

    void putFolder(Folder folder) throws AdminException;

    /** The folder's services, in the order of their names and types. */
    Service[] getAllServices(String folder) throws AdminException;

    /** The service, or null when the folder has none of that name and type. */
    Service getService(String folder, String name, String type) throws AdminException;

    void putService(String folder, Service service) throws AdminException;

    /** When the service's record was last written, in milliseconds: the time of its last edit. */
    long getServiceLastEditedTime(String folder, String name, String type) throws AdminException;

    /** Deletes the service's record and its item info. */
    void removeService(String folder, String name, String type) throws AdminException;

    /** The service's item info, or null when it has none. */
    ServiceItemInfo getServiceItemInfo(String folder, String name, String type) throws AdminException;

    void putServiceItemInfo(String folder, String name, String type, ServiceItemInfo itemInfo) throws AdminException;

    /** The cluster of that name, or null when the site has none. */
    Cluster getCluster(String clusterName) throws AdminException;

    Cluster[] getAllClusters() throws AdminException;

    ServerDirectory[] getAllServerDirectories() throws AdminException;

    void putServerDirectory(ServerDirectory directory) throws AdminException;

    /** The server directories of that type, in the order of their names. */
    ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException;

    /** Whether the site keeps copies of its server directories' files in the store. */
    boolean doBackupServerDirectories() throws AdminException;

    /** Keeps a copy of the local KMZ file as the backup of the package of that name. */
    void putKmzBackup(String itemName, String localPath) throws AdminException;

    /** The uploaded item of that id, or null when the site has none. */
    Item getUploadedItem(String itemID) throws AdminException;

    void putUploadedItem(Item item) throws AdminException;

    /** Every package (an item kept by the site itself, such as a KMZ), in the order of their ids. */
    Item[] getAllPkgs() throws AdminException;

    void putPkg(Item item) throws AdminException;

    boolean existsPkg(String itemID) throws AdminException;

    /** The relational datastore type of that id, or null when none is registered. */
    RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException;

    RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException;

    void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException;

    void removeRelationalDatastoreType(String typeId) throws AdminException;

    /** Keeps the stream's bytes (read to its end) as the relational datastore types' file of that name. */
    void putRelationalDatastoreTypeFile(String name, InputStream data) throws AdminException;

    /** The relational datastore types' file of that name, to read, or null when there is none. */
    InputStream getRelationalDatastoreTypeFile(String name) throws AdminException;

    void removeRelationalDatastoreTypeFile(String name) throws AdminException;
}
