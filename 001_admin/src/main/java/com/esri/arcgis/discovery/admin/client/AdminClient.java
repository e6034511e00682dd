package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the admin API of a peer machine, at its admin URL, with an admin token: each operation is a
 * form post of the token, the response format and the operation's parameters to the operation's
 * path under the admin URL, answered with JSON.
 */
public class AdminClient {

    static final String UPDATE_STATS_LOCAL = "/system/statistics/updateLocal";
    static final String TOKEN = "token";
    static final String FORMAT = "f";
    static final String JSON = "json";
    static final String STAT_CONFIG = "statConfig";
    static final String PLATFORM_SERVICES = "/system/platformservices/";
    static final String STATUS_LOCAL = "/statusLocal";
    static final String START_LOCAL = "/startLocal";
    static final String STOP_LOCAL = "/stopLocal";
    static final String RESET_LOCAL = "/resetLocal";
    static final String HEALTH_LOCAL = "/healthLocal";
    static final String ASYNC = "async";
    static final String STATE = "state";
    static final String RELATIONAL_TYPES = "/data/relationaldatastoretypes/";
    static final String REGISTER_LOCAL = "/registerLocal";
    static final String UNREGISTER_LOCAL = "/unregisterLocal";
    static final String APP_SERVER_STATUS_LOCAL = "/system/appserver/statusLocal";
    static final String STARTED = "started";
    static final String SERVICES = "/services";
    static final String STATISTICS_LOCAL = "/statisticsLocal";
    static final String DIRECTORIES = "/system/directories";
    static final String DIRECTORIES_KEY = "directories";
    static final String TYPE = "type";
    static final String SECURITY_CONFIG = "/security/config";
    static final String TOKEN_REQUIRED = "tokenRequired";
    static final String TOKEN_SERVICE_URL = "tokenServiceURL";
    static final String MESSAGE_FORMAT = "/system/messageformat";
    static final String FORMAT_NAME = "format";
    static final String VERSION = "version";
    static final String FOLDERS = "folders";
    static final String SERVICES_KEY = "services";
    static final String USER = "user";
    static final String ROLES = "roles";
    static final String PRIVILEGE = "privilege";
    static final String FEDERATED = "federated";

    private String adminURL;
    private String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }

    /**
     * A client of this machine's own admin API: its admin URL is that of the site's record of this
     * machine, its token an admin token of the site, both taken at the first call.
     */
    public AdminClient() {
        this(null, null);
    }

    /** Whether the app server runs on the peer. */
    public boolean isAppServerStartedOnMachine() throws AdminClientException {
        return post(APP_SERVER_STATUS_LOCAL, new HashMap<String, String>()).getBoolean(STARTED);
    }

    /** The statistics of the service's instance pool on the peer. */
    public ServiceStatInfo getServiceStats(String folder, String name, String type) throws AdminClientException {
        JSONObject stats = post(servicePath(folder, name, type) + STATISTICS_LOCAL, new HashMap<String, String>());
        ServiceStatInfo info = new ServiceStatInfo(folder, name, type);
        info.setMax(stats.getInt("max"));
        info.setBusy(stats.getInt("busy"));
        info.setFree(stats.getInt("free"));
        info.setNotCreated(stats.getInt("notCreated"));
        info.setInitializing(stats.getInt("initializing"));
        info.setTransactions(stats.getLong("transactions"));
        info.setTotalBusyTime(stats.getLong("totalBusyTime"));
        return info;
    }

    /** The service's configuration; null when the peer's site has no such service. */
    public Service getService(String folder, String name, String type) throws AdminClientException {
        for (Service service : getServices(folder)) {
            if (service.getName().equals(name) && service.getType().equals(type)) {
                return service;
            }
        }
        return null;
    }

    /** The site's server directories of the type. */
    public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(TYPE, type.name());
        JSONArray directories = post(DIRECTORIES, params).getJSONArray(DIRECTORIES_KEY);
        ServerDirectory[] result = new ServerDirectory[directories.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ServerDirectory.fromJSONString(directories.getJSONObject(i).toString());
        }
        return result;
    }

    /** Whether the site's services take requests only with a token. */
    public boolean isTokenRequired() throws AdminClientException {
        return post(SECURITY_CONFIG, new HashMap<String, String>()).optBoolean(TOKEN_REQUIRED);
    }

    /** The path of the site's token service; empty when it has none. */
    public String getTokenServiceURL() throws AdminClientException {
        return post(SECURITY_CONFIG, new HashMap<String, String>()).optString(TOKEN_SERVICE_URL);
    }

    /** The format of the site's service messages, or null when the peer sets none. */
    public String getMessageFormat() throws AdminClientException {
        return post(MESSAGE_FORMAT, new HashMap<String, String>()).optString(FORMAT_NAME, null);
    }

    /** The version of the site's service messages, or null when the peer sets none. */
    public String getMessageVersion() throws AdminClientException {
        return post(MESSAGE_FORMAT, new HashMap<String, String>()).optString(VERSION, null);
    }

    /** The names of the site's folders other than the root. */
    public String[] getFolderNames() throws AdminClientException {
        return getFolderNames(null, null);
    }

    /** The names of the site's folders other than the root that the user, with those roles, may see; all when no user is named. */
    public String[] getFolderNames(String user, List<String> roles) throws AdminClientException {
        JSONArray folders = post(SERVICES, userParams(user, roles)).getJSONArray(FOLDERS);
        String[] names = new String[folders.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = folders.getString(i);
        }
        return names;
    }

    /** The services of the folder. */
    public Service[] getServices(String folder) throws AdminClientException {
        return getServices(folder, null, null);
    }

    /** The services of the folder that the user, with those roles, may see; all when no user is named. */
    public Service[] getServices(String folder, String user, List<String> roles) throws AdminClientException {
        return services(post(folderPath(folder), userParams(user, roles)));
    }

    /** The services of the folder that the portal's user, named in the request's properties, holds the privilege on. */
    public Service[] getServicesInFederatedMode(String folder, Privilege privilege, Map<String, String> requestProperties)
            throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>(requestProperties);
        params.put(PRIVILEGE, privilege.name());
        params.put(FEDERATED, Boolean.TRUE.toString());
        return services(post(folderPath(folder), params));
    }

    private static String folderPath(String folder) {
        return (folder == null || folder.isEmpty()) ? SERVICES : SERVICES + "/" + folder;
    }

    private static String servicePath(String folder, String name, String type) {
        return SERVICES + "/" + ServiceNameBuilder.buildFQServiceName(folder, name, type);
    }

    private static Map<String, String> userParams(String user, List<String> roles) {
        Map<String, String> params = new HashMap<String, String>();
        if (user != null) {
            params.put(USER, user);
            params.put(ROLES, roles == null ? "" : String.join(",", roles));
        }
        return params;
    }

    private static Service[] services(JSONObject response) throws AdminClientException {
        JSONArray services = response.getJSONArray(SERVICES_KEY);
        Service[] result = new Service[services.length()];
        try {
            for (int i = 0; i < result.length; i++) {
                result[i] = Service.fromJSONString(services.getJSONObject(i).toString());
            }
        } catch (Exception e) {
            throw new AdminClientException(e.getMessage(), e);
        }
        return result;
    }

    /** Makes the peer apply the statistics settings to its own machine. */
    public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(STAT_CONFIG, statConfig.toJSON().toString());
        post(UPDATE_STATS_LOCAL, params);
    }

    /** The state of the platform service's process on the peer. */
    public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
        return state(post(PLATFORM_SERVICES + id + STATUS_LOCAL, new HashMap<String, String>()));
    }

    /** Makes the peer start the platform service on its own machine; the state it reaches there. */
    public State startPlatformServiceLocal(String id, boolean async) throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(ASYNC, Boolean.toString(async));
        return state(post(PLATFORM_SERVICES + id + START_LOCAL, params));
    }

    /** Makes the peer stop the platform service on its own machine; the state it reaches there. */
    public State stopPlatformServiceLocal(String id) throws AdminClientException {
        return state(post(PLATFORM_SERVICES + id + STOP_LOCAL, new HashMap<String, String>()));
    }

    /** Makes the peer reset the platform service's local configuration on its own machine. */
    public void resetPlatformServiceLocal(String id) throws AdminClientException {
        post(PLATFORM_SERVICES + id + RESET_LOCAL, new HashMap<String, String>());
    }

    /** The health of the platform service on the peer, as the peer reports it. */
    public JSONObject getPlatformServiceHealthLocal(String id) throws AdminClientException {
        return post(PLATFORM_SERVICES + id + HEALTH_LOCAL, new HashMap<String, String>());
    }

    /** Makes the peer install the libraries of the relational datastore type, from the site's store, on its own machine. */
    public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post(RELATIONAL_TYPES + typeId + REGISTER_LOCAL, new HashMap<String, String>());
    }

    /** Makes the peer take the libraries of the relational datastore type out of use on its own machine. */
    public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post(RELATIONAL_TYPES + typeId + UNREGISTER_LOCAL, new HashMap<String, String>());
    }

    /** The state the peer answers with, under {@value #STATE}. */
    private static State state(JSONObject response) {
        return State.valueOf(response.getString(STATE));
    }

    private JSONObject post(String path, Map<String, String> params) throws AdminClientException {
        if (adminURL == null) {
            try {
                SiteManager siteManager = SiteManager.getInstance();
                adminURL = siteManager.getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost()).getAdminURL();
                token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
            } catch (Exception e) {
                throw new AdminClientException(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(AGSIPUtil.getFQLocalHost()).message(), e);
            }
        }
        String url = adminURL + path;
        params.put(TOKEN, token);
        params.put(FORMAT, JSON);
        try {
            JSONObject response = HttpUtil.postPropsToURL(url, params, null, null);
            HttpUtil.assertResponseSuccess(response, url);
            return response;
        } catch (Exception e) {
            throw new AdminClientException(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(url).message(), e);
        }
    }
}
