package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file-system configuration store: a folder that holds the site's records as files, one
 * sub-folder for each kind of record. A machine's record is the machine's JSON form, in a file
 * named after the machine. An async job's record is a JSON object in a file named after the job:
 * its name, status, attributes (an object), messages and errors (arrays of text) and result. Values
 * that JSON has no form for (such as dates) are kept as their text. A metric's record is the
 * metric's JSON form, in a file named after the metric; while the metric is locked, a lock file
 * named after it is there too. A platform service's record is its JSON configuration, in a file
 * named after its id, beside a file that holds the state the site keeps for it. The site's log
 * settings, system properties and security configuration are one JSON file each. While the site's
 * workflow is locked, a lock file is in the site's folder. A folder of services has a record named
 * after it (the root folder has none); a service's record, named name.type, is in the sub-folder of
 * its folder (the root folder's services are in the services folder itself), and so is its item
 * info: the item info's JSON under "info" and the thumbnail's bytes, in Base64, under
 * "thumbnailData". Clusters, server directories, uploaded items and relational datastore types have
 * records named after their names and ids, in their JSON forms, and so have packages; the relational
 * datastore types' files and the KMZ backups (named after their items) are kept as they are.
 */
public class FSConfigPersistence {

    static final String MACHINES = "machines";
    static final String SITE = "site";
    static final String SITE_KEY = "key";
    static final String SITE_STAMP = "stamp";
    static final String SITE_PASSWORD = "password";
    static final String METRICS = "metrics";
    static final String LOGS = "logs";
    static final String LOG_SETTINGS = "settings.json";
    static final String SYSTEM = "system";
    static final String SYSTEM_PROPERTIES = "properties.json";
    static final String DEPLOYMENT_CONFIG = "deployment.json";
    static final String SECURITY = "security";
    static final String SECURITY_CONFIG = "config.json";
    static final String JOBS = "jobs";
    static final String PLATFORM_SERVICES = "platformservices";
    static final String WORKFLOW = "workflow";
    static final String FOLDERS = "folders";
    static final String SERVICES = "services";
    static final String ITEM_INFOS = "iteminfo";
    static final String CLUSTERS = "clusters";
    static final String DIRECTORIES = "directories";
    static final String UPLOADS = "uploads";
    static final String PACKAGES = "packages";
    static final String KMZ_BACKUPS = "kmzbackups";
    static final String RELATIONAL_TYPES = "relationaldatastoretypes";
    static final String RELATIONAL_TYPE_FILES = "relationaldatastoretypefiles";
    private static final String ITEM_INFO = "info";
    private static final String THUMBNAIL_DATA = "thumbnailData";
    private static final String JOB_NAME = "name";
    private static final String JOB_STATUS = "status";
    private static final String JOB_ATTRIBUTES = "attributes";
    private static final String JOB_MESSAGES = "messages";
    private static final String JOB_ERRORS = "errors";
    private static final String JOB_RESULT = "result";
    private static final String JSON = ".json";
    private static final String LOCK = ".lock";
    private static final String STATUS = ".status";
    private static final long LOCK_POLL_MILLIS = 100;

    private final File folder;

    public FSConfigPersistence(String folder) {
        Args.checkForNull(folder);
        this.folder = new File(folder);
    }

    /** Whether the store's folder is there and can be read and written. */
    public boolean isUsable() {
        return folder.isDirectory() && folder.canRead() && folder.canWrite();
    }

    /** The site stamp kept in the store, or null when it has none. */
    public String getSiteStamp() throws AdminException {
        return read(SITE, SITE_STAMP);
    }

    /** The site's secret key, created from a secure random value when the store has none yet. */
    public synchronized String getSiteKey() throws AdminException {
        String key = read(SITE, SITE_KEY);
        if (key == null) {
            key = AESCryptographer.generateKey();
            write(SITE, SITE_KEY, key);
        }
        return key;
    }

    /** The site's password, or null when the store has none. */
    public String getSitePassword() throws AdminException {
        return read(SITE, SITE_PASSWORD);
    }

    public void putServerMachine(ServerMachine machine) throws AdminException {
        write(MACHINES, machine.getMachineName() + JSON, ServerMachine.toJSON(machine).toString());
    }

    /** The machine of that name, or null when the store has no record of it. */
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        String json = read(MACHINES, machineName + JSON);
        return json == null ? null : ServerMachine.fromJSONString(json);
    }

    /** Every machine the store has a record of, in the order of their names. */
    public ServerMachine[] getAllServerMachines() throws AdminException {
        String[] names = recordNames(MACHINES);
        ServerMachine[] machines = new ServerMachine[names.length];
        for (int i = 0; i < names.length; i++) {
            machines[i] = ServerMachine.fromJSONString(read(MACHINES, names[i] + JSON));
        }
        return machines;
    }

    /** Deletes the machine's record; false when there was none. */
    public boolean removeServerMachine(String machineName) {
        return record(MACHINES, machineName + JSON).delete();
    }

    /** Copies every record of the store into the given folder. */
    public void copyTo(String target) throws AdminException {
        try {
            FileUtils.copyDirectory(folder, new File(target));
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(target), e);
        }
    }

    public synchronized void putAsyncJob(String jobId) throws AdminException {
        write(JOBS, jobId + JSON, new JSONObject().toString());
    }

    /** The ids of every async job the store has a record of, in their order. */
    public String[] getAllAsyncJobs() {
        return recordNames(JOBS);
    }

    public void putAsyncJobName(String jobId, String name) throws AdminException {
        putJobValue(jobId, JOB_NAME, name);
    }

    public synchronized String getAsyncJobName(String jobId) throws AdminException {
        return (String) job(jobId).opt(JOB_NAME);
    }

    public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
        putJobValue(jobId, JOB_STATUS, status.name());
    }

    /** The job's status, or null before one is put. */
    public synchronized AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
        String status = (String) job(jobId).opt(JOB_STATUS);
        return status == null ? null : AsyncJobStatus.valueOf(status);
    }

    public synchronized void putAsyncJobAttr(String jobId, String key, Object value) throws AdminException {
        JSONObject job = job(jobId);
        JSONObject attributes = job.optJSONObject(JOB_ATTRIBUTES);
        job.put(JOB_ATTRIBUTES, (attributes == null ? new JSONObject() : attributes).put(key, value));
        write(JOBS, jobId + JSON, job.toString());
    }

    /** The attribute's value, or null when the job has none of that key. */
    public synchronized Object getAsyncJobAttr(String jobId, String key) throws AdminException {
        JSONObject attributes = job(jobId).optJSONObject(JOB_ATTRIBUTES);
        return attributes == null ? null : attributes.opt(key);
    }

    public synchronized Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
        JSONObject attributes = job(jobId).optJSONObject(JOB_ATTRIBUTES);
        return attributes == null ? new HashMap<String, Object>() : attributes.toMap();
    }

    public void putAsyncJobMessage(String jobId, String message) throws AdminException {
        addJobValue(jobId, JOB_MESSAGES, message);
    }

    public String[] getAsyncJobMessages(String jobId) throws AdminException {
        return jobValues(jobId, JOB_MESSAGES);
    }

    public void putAsyncJobError(String jobId, String error) throws AdminException {
        addJobValue(jobId, JOB_ERRORS, error);
    }

    public String[] getAsyncJobErrors(String jobId) throws AdminException {
        return jobValues(jobId, JOB_ERRORS);
    }

    public void putAsyncJobResult(String jobId, Object result) throws AdminException {
        putJobValue(jobId, JOB_RESULT, result);
    }

    /** The job's result, or null when it has none. */
    public synchronized Object getAsyncJobResult(String jobId) throws AdminException {
        return job(jobId).opt(JOB_RESULT);
    }

    /** Every metric the store has a record of, in the order of their names. */
    public Metric[] getAllMetrics() throws AdminException {
        String[] names = recordNames(METRICS);
        Metric[] metrics = new Metric[names.length];
        for (int i = 0; i < names.length; i++) {
            metrics[i] = getMetric(names[i]);
        }
        return metrics;
    }

    public boolean existsMetric(String metricName) {
        return record(METRICS, metricName + JSON).exists();
    }

    /** The metric of that name, or null when the store has no record of it. */
    public Metric getMetric(String metricName) throws AdminException {
        String json = read(METRICS, metricName + JSON);
        return json == null ? null : Metric.fromJSONString(json);
    }

    public void putMetric(Metric metric) throws AdminException {
        write(METRICS, metric.getMetricName() + JSON, Metric.toJSON(metric).toString());
    }

    public void removeMetric(String metricName) {
        record(METRICS, metricName + JSON).delete();
    }

    /** Makes the metric's lock file, waiting at most that long for another holder to delete it. */
    public void acquireMetricLock(String metricName, long timeoutMillis) throws AdminException {
        acquireLock(record(METRICS, metricName + LOCK), timeoutMillis, AgsadminLogCode.METRIC_LOCK_TIMEOUT, metricName,
                timeoutMillis);
    }

    public void releaseMetricLock(String metricName) {
        record(METRICS, metricName + LOCK).delete();
    }

    /** Every platform service the store has a record of, in the order of their ids. */
    public List<PlatformService> getAllPlatformServices() throws AdminException {
        List<PlatformService> services = new ArrayList<PlatformService>();
        for (String id : recordNames(PLATFORM_SERVICES)) {
            services.add(getPlatformService(id));
        }
        return services;
    }

    /** The platform service of that id, made from its record, or null when the store has none. */
    public PlatformService getPlatformService(String id) throws AdminException {
        String json = read(PLATFORM_SERVICES, id + JSON);
        return json == null ? null : PlatformServiceFactory.getInstance().create(new JSONObject(json));
    }

    public void putPlatformService(PlatformService service) throws AdminException {
        write(PLATFORM_SERVICES, service.getId() + JSON, service.toJSON().toString());
    }

    /** The state kept for the platform service, or null before one is put. */
    public State getPlatformServiceStatus(String id) throws AdminException {
        String state = read(PLATFORM_SERVICES, id + STATUS);
        return state == null ? null : State.valueOf(state);
    }

    public void putPlatformServiceStatus(PlatformService service, State state) throws AdminException {
        write(PLATFORM_SERVICES, service.getId() + STATUS, state.name());
    }

    /** Makes the site's workflow lock file, waiting at most that long for another holder to delete it. */
    public void acquireSiteWorkflowLock(long timeoutMillis) throws AdminException {
        acquireLock(record(SITE, WORKFLOW + LOCK), timeoutMillis, AgsadminLogCode.SITE_LOCK_TIMEOUT, timeoutMillis);
    }

    public void releaseSiteWorkflowLock() {
        record(SITE, WORKFLOW + LOCK).delete();
    }

    /** The site's log settings, or null when the store has none. */
    public LogConfig getLogConfig() throws AdminException {
        String json = read(LOGS, LOG_SETTINGS);
        return json == null ? null : LogConfig.fromJSON(new JSONObject(json));
    }

    public void putLogConfig(LogConfig logConfig) throws AdminException {
        write(LOGS, LOG_SETTINGS, logConfig.toJSON().toString());
    }

    /** The site's system properties; none when the store has none. */
    public SystemProperties getSystemProperties() throws AdminException {
        String json = read(SYSTEM, SYSTEM_PROPERTIES);
        return new SystemProperties(json == null ? new JSONObject() : new JSONObject(json));
    }

    /** How the site is deployed, or null when the store has no record of it. */
    public DeploymentConfig getDeploymentConfig() throws AdminException {
        String json = read(SYSTEM, DEPLOYMENT_CONFIG);
        return json == null ? null : DeploymentConfig.fromJSONString(json);
    }

    public void putDeploymentConfig(DeploymentConfig deploymentConfig) throws AdminException {
        write(SYSTEM, DEPLOYMENT_CONFIG, deploymentConfig.toJSON().toString());
    }

    /** The site's security configuration; refused when the store has none. */
    public SecurityConfig getSecurityConfig() throws AdminException {
        String json = read(SECURITY, SECURITY_CONFIG);
        if (json == null) {
            throw new AdminException(AgsadminLogCode.SECURITY_CONFIG_NOT_FOUND);
        }
        return SecurityConfig.fromJSONString(json);
    }

    /** The root folder, then every folder the store has a record of, in the order of their names. */
    public Folder[] getAllFolders() throws AdminException {
        String[] names = recordNames(FOLDERS);
        Folder[] folders = new Folder[names.length + 1];
        folders[0] = new Folder("");
        for (int i = 0; i < names.length; i++) {
            folders[i + 1] = Folder.fromJSONString(read(FOLDERS, names[i] + JSON));
        }
        return folders;
    }

    public void putFolder(Folder folder) throws AdminException {
        write(FOLDERS, folder.getName() + JSON, Folder.toJSON(folder).toString());
    }

    /** The folder's services, in the order of their names and types. */
    public Service[] getAllServices(String folder) throws AdminException {
        String[] names = recordNames(inFolder(SERVICES, folder));
        Service[] services = new Service[names.length];
        for (int i = 0; i < names.length; i++) {
            services[i] = service(read(inFolder(SERVICES, folder), names[i] + JSON));
        }
        return services;
    }

    /** The service, or null when the store has no record of it. */
    public Service getService(String folder, String name, String type) throws AdminException {
        String json = read(inFolder(SERVICES, folder), name + "." + type + JSON);
        return json == null ? null : service(json);
    }

    public void putService(String folder, Service service) throws AdminException {
        Args.checkForNull(service.getName());
        try {
            write(inFolder(SERVICES, folder), service.getName() + "." + service.getType() + JSON,
                    Service.toJSON(service).toString());
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /** When the service's record was last written, in milliseconds (0 when the store has none). */
    public long getServiceLastEditedTime(String folder, String name, String type) {
        return record(inFolder(SERVICES, folder), name + "." + type + JSON).lastModified();
    }

    /** Deletes the service's record and its item info. */
    public void removeService(String folder, String name, String type) {
        record(inFolder(SERVICES, folder), name + "." + type + JSON).delete();
        record(inFolder(ITEM_INFOS, folder), name + "." + type + JSON).delete();
    }

    /** The service's item info, or null when the store has none. */
    public ServiceItemInfo getServiceItemInfo(String folder, String name, String type) throws AdminException {
        String json = read(inFolder(ITEM_INFOS, folder), name + "." + type + JSON);
        if (json == null) {
            return null;
        }
        JSONObject record = new JSONObject(json);
        ServiceItemInfo itemInfo = new ServiceItemInfo(record.getJSONObject(ITEM_INFO).toString());
        if (record.has(THUMBNAIL_DATA)) {
            try {
                itemInfo.setThumbnailData(new ByteArrayInputStream(
                        Base64.getDecoder().decode(record.getString(THUMBNAIL_DATA))));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return itemInfo;
    }

    public void putServiceItemInfo(String folder, String name, String type, ServiceItemInfo itemInfo)
            throws AdminException {
        JSONObject record = new JSONObject().put(ITEM_INFO, new JSONObject(itemInfo.toJSONString()));
        if (itemInfo.getThumbnailData() != null) {
            record.put(THUMBNAIL_DATA, Base64.getEncoder().encodeToString(itemInfo.getThumbnailData()));
        }
        write(inFolder(ITEM_INFOS, folder), name + "." + type + JSON, record.toString());
    }

    /** The cluster of that name, or null when the store has no record of it. */
    public Cluster getCluster(String clusterName) throws AdminException {
        String json = clusterName == null ? null : read(CLUSTERS, clusterName + JSON);
        return json == null ? null : Cluster.fromJSONString(json);
    }

    /** Every cluster the store has a record of, in the order of their names. */
    public Cluster[] getAllClusters() throws AdminException {
        String[] names = recordNames(CLUSTERS);
        Cluster[] clusters = new Cluster[names.length];
        for (int i = 0; i < names.length; i++) {
            clusters[i] = getCluster(names[i]);
        }
        return clusters;
    }

    /** Every server directory the store has a record of, in the order of their names. */
    public ServerDirectory[] getAllServerDirectories() throws AdminException {
        String[] names = recordNames(DIRECTORIES);
        ServerDirectory[] directories = new ServerDirectory[names.length];
        for (int i = 0; i < names.length; i++) {
            directories[i] = ServerDirectory.fromJSONString(read(DIRECTORIES, names[i] + JSON));
        }
        return directories;
    }

    public void putServerDirectory(ServerDirectory directory) throws AdminException {
        write(DIRECTORIES, directory.getName() + JSON, ServerDirectory.toJSON(directory).toString());
    }

    /** The uploaded item of that id, or null when the store has no record of it. */
    public Item getUploadedItem(String itemID) throws AdminException {
        String json = read(UPLOADS, itemID + JSON);
        return json == null ? null : Item.fromJSONString(json);
    }

    public void putUploadedItem(Item item) throws AdminException {
        write(UPLOADS, item.getItemID() + JSON, Item.toJSON(item).toString());
    }

    /** Every package the store has a record of, in the order of their ids. */
    public Item[] getAllPkgs() throws AdminException {
        String[] ids = recordNames(PACKAGES);
        Item[] items = new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = Item.fromJSONString(read(PACKAGES, ids[i] + JSON));
        }
        return items;
    }

    public void putPkg(Item item) throws AdminException {
        write(PACKAGES, item.getItemID() + JSON, Item.toJSON(item).toString());
    }

    public boolean existsPkg(String itemID) {
        return record(PACKAGES, itemID + JSON).isFile();
    }

    public void putKmzBackup(String itemName, String localPath) throws AdminException {
        try (InputStream data = new FileInputStream(localPath)) {
            putFile(KMZ_BACKUPS, itemName, data);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(localPath), e);
        }
    }

    /** The relational datastore type of that id, or null when the store has no record of it. */
    public RelationalDatastoreType getRelationalDatastoreType(String typeId) throws AdminException {
        String json = read(RELATIONAL_TYPES, typeId + JSON);
        return json == null ? null : new RelationalDatastoreType(json);
    }

    /** Every relational datastore type the store has a record of, in the order of their ids. */
    public RelationalDatastoreType[] getAllRelationalDatastoreTypes() throws AdminException {
        String[] ids = recordNames(RELATIONAL_TYPES);
        RelationalDatastoreType[] types = new RelationalDatastoreType[ids.length];
        for (int i = 0; i < ids.length; i++) {
            types[i] = getRelationalDatastoreType(ids[i]);
        }
        return types;
    }

    /** Keeps the type's JSON under its id. */
    public void putRelationalDatastoreType(RelationalDatastoreType type) throws AdminException {
        Args.checkForNull(type.getId());
        write(RELATIONAL_TYPES, type.getId() + JSON, type.toString());
    }

    public void removeRelationalDatastoreType(String typeId) {
        record(RELATIONAL_TYPES, typeId + JSON).delete();
    }

    public void putRelationalDatastoreTypeFile(String name, InputStream data) throws AdminException {
        putFile(RELATIONAL_TYPE_FILES, name, data);
    }

    private void putFile(String kind, String name, InputStream data) throws AdminException {
        File file = record(kind, name);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(file), e);
        }
    }

    /** The file's content, to read, or null when the store has no such file. */
    public InputStream getRelationalDatastoreTypeFile(String name) throws AdminException {
        File file = record(RELATIONAL_TYPE_FILES, name);
        try {
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(file), e);
        }
    }

    public void removeRelationalDatastoreTypeFile(String name) {
        record(RELATIONAL_TYPE_FILES, name).delete();
    }

    /** The kind of record kept for each folder of services: the folder's sub-folder (the root folder's is the kind's own). */
    private static String inFolder(String kind, String folder) {
        return folder == null || folder.isEmpty() ? kind : kind + File.separator + folder;
    }

    private static Service service(String json) throws AdminException {
        try {
            return Service.fromJSONString(json);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    private static void acquireLock(File lock, long timeoutMillis, AgsadminLogCode timeout, Object... params)
            throws AdminException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            lock.getParentFile().mkdirs();
            while (!lock.createNewFile()) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new AdminException(timeout.params(params));
                }
                Thread.sleep(LOCK_POLL_MILLIS);
            }
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(lock), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AdminException(timeout.params(params), e);
        }
    }

    private synchronized void putJobValue(String jobId, String key, Object value) throws AdminException {
        write(JOBS, jobId + JSON, job(jobId).put(key, value).toString());
    }

    private synchronized void addJobValue(String jobId, String key, String value) throws AdminException {
        write(JOBS, jobId + JSON, job(jobId).append(key, value).toString());
    }

    private synchronized String[] jobValues(String jobId, String key) throws AdminException {
        JSONArray values = job(jobId).optJSONArray(key);
        String[] strings = new String[values == null ? 0 : values.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = values.getString(i);
        }
        return strings;
    }

    private JSONObject job(String jobId) throws AdminException {
        String json = read(JOBS, jobId + JSON);
        if (json == null) {
            throw new AdminException(AgsadminLogCode.ASYNC_JOB_NOT_FOUND.params(jobId));
        }
        return new JSONObject(json);
    }

    /** The names of the records of that kind (without their extension), in their order. */
    private String[] recordNames(String kind) {
        String[] names = new File(folder, kind).list((dir, name) -> name.endsWith(JSON));
        if (names == null) {
            return new String[0];
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].substring(0, names[i].length() - JSON.length());
        }
        Arrays.sort(names);
        return names;
    }

    private File record(String kind, String name) {
        Args.checkForNull(name);
        return new File(new File(folder, kind), name);
    }

    private String read(String kind, String name) throws AdminException {
        File file = record(kind, name);
        try {
            return file.exists() ? FileUtil.readFileAsString(file.getPath()) : null;
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(file), e);
        }
    }

    private void write(String kind, String name, String content) throws AdminException {
        File file = record(kind, name);
        try {
            FileUtil.writeStringToFile(file.getPath(), content, true);
        } catch (IOException e) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(file), e);
        }
    }
}
