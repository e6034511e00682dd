package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.StoreResourceManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * The services of the site and their folders, kept as records in its configuration store, and the
 * folders that services keep in the site's server directories. A service's folder in a server
 * directory is the directory's [folder/]name.type; a backup of it, made before the service is
 * replaced, is [folder/]name.type{@value #BACKUP_SUFFIX}/<i>time of the service's last edit</i>.
 * Backups and their removals run in turn on the manager's daemon thread. The site starts and stops
 * a service by its configured state.
 */
public class ServiceManager extends StoreResourceManager {

    static final String BACKUP_SUFFIX = ".backup";
    /** The key under which a FeatureServer's properties name the service whose data it serves. */
    static final String SOURCE_SERVICE = "sourceService";
    static final String FOLDER_NAME = "folderName";
    static final String SERVICE_NAME = "serviceName";
    /** The keys of the token and referer in the parameters of a request in federated mode. */
    static final String TOKEN = "token";
    static final String REFERER = "referer";

    private static final ServiceManager instance = new ServiceManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(this));

    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    public static ServiceManager getInstance() {
        return instance;
    }

    /** Takes up the store, and logs to the log folder of the home it is then in. */
    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        super.initialize(configStore, siteManager);
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    /** The folder of that name (the root folder's is empty), or null when the site has none. */
    public Folder getFolder(String folderName) throws AdminException {
        for (Folder folder : configStore.getAllFolders()) {
            if (folder.getName().equals(folderName)) {
                return folder;
            }
        }
        return null;
    }

    public void createFolder(Folder folder) throws AdminException {
        configStore.putFolder(folder);
    }

    /** The root folder, then the site's other folders. */
    public Folder[] getAllFolders() throws AdminException {
        return configStore.getAllFolders();
    }

    public Service[] getAllServices(String folder) throws AdminException {
        return configStore.getAllServices(folder);
    }

    /** The service, or null when the folder has none of that name and type. */
    public Service getService(String folder, String name, String type) throws AdminException {
        return configStore.getService(folder, name, type);
    }

    /** The service's item info, or null when it has none. */
    public ServiceItemInfo getServiceItemInfo(String folder, String name, String type) throws AdminException {
        return configStore.getServiceItemInfo(folder, name, type);
    }

    public void updateServiceItemInfo(String folder, String name, String type, ServiceItemInfo itemInfo)
            throws AdminException {
        existing(folder, name, type);
        configStore.putServiceItemInfo(folder, name, type, itemInfo);
    }

    /** Adds the service to the folder, started or stopped; refused when the folder or a like-named service is there. */
    public void createService(String folder, Service service, boolean start) throws AdminException {
        if (getFolder(folder) == null) {
            throw new AdminException(AgsadminLogCode.FOLDER_NOT_FOUND.params(folder));
        }
        if (getService(folder, service.getName(), service.getType()) != null) {
            throw new AdminException(AgsadminLogCode.SERVICE_ALREADY_EXISTS
                    .params(ServiceNameBuilder.buildFQServiceName(folder, service.getName(), service.getType())));
        }
        service.setConfiguredState(start ? State.STARTED : State.STOPPED);
        configStore.putService(folder, service);
    }

    /**
     * Replaces the service's record; refused when the folder has no such service. When the site backs
     * up its server directories, the replaced service's folders are backed up for the time of its
     * last edit, in place of an older backup.
     */
    public void editService(String folder, Service service) throws AdminException {
        Service replaced = existing(folder, service.getName(), service.getType());
        if (configStore.doBackupServerDirectories()) {
            FQServiceName fqsn = new FQServiceName(folder, service.getName(), service.getType());
            executor.submit(new ServiceBackupTask(this, fqsn, fqsn, folder, replaced,
                    configStore.getServiceLastEditedTime(folder, service.getName(), service.getType())));
        }
        configStore.putService(folder, service);
    }

    /** Deletes the services' records; their folders in the server directories, and the backups of those, too when asked. */
    public void deleteServicesEx(List<FQServiceName> services, boolean removeServerDirs) throws Exception {
        for (FQServiceName fqsn : services) {
            existing(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
            configStore.removeService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
            if (!removeServerDirs) {
                continue;
            }
            for (ServerDirectory directory : configStore.getAllServerDirectories()) {
                FileUtil.deleteDir(serverDir(directory, fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType()).getPath());
            }
            executor.submit(new ServiceDirsRemovalTask(this, fqsn));
        }
    }

    public void startServices(List<FQServiceName> services) throws AdminException {
        setConfiguredState(services, State.STARTED);
    }

    public void stopServices(List<FQServiceName> services) throws AdminException {
        setConfiguredState(services, State.STOPPED);
    }

    public Status getServiceStatus(String folder, String name, String type) throws AdminException {
        return new Status(existing(folder, name, type).getConfiguredState());
    }

    /**
     * The FeatureServer services whose property {@value #SOURCE_SERVICE} names the service (by the
     * full name given), as {"folderName", "serviceName"} objects.
     */
    public JSONArray getDependentFeatureServices(String fullName) throws AdminException {
        JSONArray dependents = new JSONArray();
        for (Folder folder : configStore.getAllFolders()) {
            for (Service service : configStore.getAllServices(folder.getName())) {
                if (service.getType().equals(GISServiceTypes.FeatureServer.toString())
                        && fullName.equals(service.getServiceProperties().get(SOURCE_SERVICE))) {
                    dependents.put(new JSONObject().put(FOLDER_NAME, folder.getName()).put(SERVICE_NAME, service.getName()));
                }
            }
        }
        return dependents;
    }

    /**
     * The service, when the portal that the site federates with accepts the token in the parameters
     * (under {@value #TOKEN}, with the referer under {@value #REFERER}); null when it does not, when
     * the site has no portal or no such service. A token the portal accepts grants the privilege;
     * the last flag is not looked at here.
     */
    public Service getServiceInFederatedMode(String folder, String name, String type, Privilege privilege,
            Map<?, ?> params, boolean adminAccess) throws AdminException {
        Service service = getService(folder, name, type);
        if (service == null) {
            return null;
        }
        try {
            ArcGISPortal portal = ArcGISPortal.getArcGISPortal(SiteManager.getInstance().getSecurityManager().getSecurityConfig());
            if (portal == null) {
                return null;
            }
            portal.validateToken((String) params.get(TOKEN), (String) params.get(REFERER));
            return service;
        } catch (AGSSecurityException e) {
            logger.debug(e);
            return null;
        }
    }

    /**
     * Whether the relational catalog that the feature service's data comes from can be reached: the
     * service that its property {@value #SOURCE_SERVICE} names ([folder/]name.type) is in the site
     * and, when a portal is given, the portal accepts the token for the origin.
     */
    public boolean isSourceRelationalCatalogAccesible(Service featureService, ArcGISPortal portal, String token,
            String origin) throws AdminException {
        String fullName = featureService.getServiceProperties().get(SOURCE_SERVICE);
        if (fullName == null) {
            return false;
        }
        int slash = fullName.lastIndexOf('/');
        int dot = fullName.lastIndexOf('.');
        if (dot <= slash + 1 || getService(slash < 0 ? "" : fullName.substring(0, slash),
                fullName.substring(slash + 1, dot), fullName.substring(dot + 1)) == null) {
            return false;
        }
        try {
            if (portal != null) {
                portal.validateToken(token, origin);
            }
            return true;
        } catch (AGSSecurityException e) {
            logger.debug(e);
            return false;
        }
    }

    /** Copies the service's folders in the server directories to their backups for the time of its last edit, unless made already. */
    static void backupServerDirs(ServiceManager manager, String folder, Service service, long lastEditedTimeStamp)
            throws Exception {
        for (ServerDirectory directory : manager.configStore.getAllServerDirectories()) {
            File serviceDir = serverDir(directory, folder, service.getName(), service.getType());
            File backup = new File(serviceDir.getPath() + BACKUP_SUFFIX, String.valueOf(lastEditedTimeStamp));
            if (serviceDir.isDirectory() && !backup.exists()) {
                FileUtils.copyDirectory(serviceDir, backup);
            }
        }
    }

    /** Deletes the backups of the service's folders in the server directories. */
    static void removeServerDirsBackup(ServiceManager manager, FQServiceName fqsn) throws Exception {
        for (ServerDirectory directory : manager.configStore.getAllServerDirectories()) {
            File serviceDir = serverDir(directory, fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
            FileUtil.deleteDir(serviceDir.getPath() + BACKUP_SUFFIX);
        }
    }

    private static File serverDir(ServerDirectory directory, String folder, String name, String type) {
        return new File(directory.getDirectoryPath(), ServiceNameBuilder.buildFQServiceName(folder, name, type));
    }

    private void setConfiguredState(List<FQServiceName> services, State state) throws AdminException {
        for (FQServiceName fqsn : services) {
            Service service = existing(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
            service.setConfiguredState(state);
            configStore.putService(fqsn.getFolderName(), service);
        }
    }

    private Service existing(String folder, String name, String type) throws AdminException {
        Service service = getService(folder, name, type);
        if (service == null) {
            throw new AdminException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(folder, name, type));
        }
        return service;
    }
}
