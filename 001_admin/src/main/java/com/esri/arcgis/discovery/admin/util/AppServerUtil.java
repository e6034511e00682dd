/*
 * Records which app server the deployment uses, both in JSON files under the local etc directory
 * and in the deployment config held by the site's system manager, and reads it back from either
 * place. Entries of settingKeys, chosen by index, serve as file names, JSON keys and app server
 * values. Most methods log failures at debug level and rethrow them as AdminException with a log
 * code; the delete and reinitialize methods only log.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AppServerUtil {

    public static final String APP_SERVER = "";
    public static final String APP_SERVER_OPTIMIZED = "";
    public static final String APP_SERVER_LEGACY = "";

    private static final String appServerKey;
    /**
     * Used by position: 0 and 3 are JSON keys, 1, 2 and 5 are file names, 4, 6, 8 and 9 are app
     * server values, 10 is a system property key, and 7 and 11 are compared with the stored value.
     */
    private static final String[] settingKeys;

    private static Logger logger = null;

    static {
        appServerKey = "";
        settingKeys = new String[] {
            "", "", "", "", "", "", "", "", "", "", "", ""
        };

        logger = LoggerFactory.getAdminLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    /**
     * Writes the system manager's current app server as a one-entry JSON object, {settingKeys[0]:
     * value}, to a file under the etc directory; nothing is written when the config store or
     * deployment config is null.
     */
    public static void saveAppServerInfoLocalMachine()
    throws AdminException {
        String infoFile = null;
        ConfigStore cs = null;
        SystemManager sm = null;
        DeploymentConfig dc = null;
        String appServer = null;
        JSONObject json = null;
        try {
            cs = ConfigStoreFactory.getConfigStore();
            if (cs != null) {
                sm = SiteManager.getInstance().getSystemManager();
                dc = sm.getDeploymentConfig();
                if (dc != null) {
                    appServer = dc.getAppServer();
                    infoFile = PathFinder.getEtcDir(false) + File.separator +
                            settingKeys[1];
                    if (!StringUtils.isBlank(infoFile)) {
                        json = new JSONObject();
                        json.put(settingKeys[0], appServer);
                        FileUtil.writeStringToFile(infoFile,
                                json.toString(), true);
                    }
                }
            }
        } catch(Exception e) {
            logger.debug(e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
        }
    }

    /**
     * Chooses an app server for the system manager's deployment config from two things in the
     * config store: whether its stored deployment config enables optimized clustering, and the app
     * server recorded in its system properties. The config is then saved back through the system
     * manager; nothing happens when the config store is null.
     */
    public static void saveAppServerInfoInConfigStore()
    throws AdminException {
        ConfigStore cs = null;
        SystemManager sm = null;
        DeploymentConfig dc = null;
        DeploymentConfig oldDc = null;
        String oldAppServer = null;
        // Stays true when the config store holds no deployment config, so a missing config counts
        // as clustered.
        boolean clustered = true;
        String newAppServer = null;
        SystemProperties sc = null;
        // Read once at entry, so a change to AdminTokenUtil.useAdminReferer during the call has no
        // effect here.
        boolean useTokenHeader = AdminTokenUtil.useAdminReferer;
        try {
            cs = ConfigStoreFactory.getConfigStore();
            sm = SiteManager.getInstance().getSystemManager();
            dc = sm.getDeploymentConfig();
            if (cs != null) {
                oldDc = cs.getDeploymentConfig();
                if (oldDc != null) {
                    clustered = oldDc.optimizedClusterEnabled();
                }
                
                try {
                    sc = cs.getSystemProperties();
                    if (sc != null) {
                        oldAppServer = sc.optString(settingKeys[10],
                                "");
                    }
                } catch(Exception e) {
                    // A failed read counts as no previous value; unlike the empty default, null
                    // also keeps the second test below from matching.
                    oldAppServer = null;
                }
                // when the shared flag is set, each choice also falls through to the next one
                boolean checkNext = true;
                // Unclustered sites always end with settingKeys[9]; clustered ones reach it only
                // when the flag is on and the second test matched.
                boolean applyFallback = !clustered;
                if (clustered) {
                    // Example: clustered, flag off, no stored value: settingKeys[6] is set,
                    // checkNext turns false so the second test is skipped, applyFallback stays
                    // false, and settingKeys[6] is saved. If neither test matches, dc keeps the
                    // app server it already had.
                    if (StringUtils.isEmpty(oldAppServer) ||
                            oldAppServer.equalsIgnoreCase(settingKeys[7])) {
                        newAppServer = settingKeys[6];
                        dc.setAppServer(newAppServer);
                        checkNext = useTokenHeader;
                    }
                    if (checkNext && oldAppServer != null &&
                            oldAppServer.equalsIgnoreCase(settingKeys[11])) {
                        newAppServer = settingKeys[8];
                        dc.setAppServer(newAppServer);
                        applyFallback = useTokenHeader;
                    }
                }
                if (applyFallback) {
                    newAppServer = settingKeys[9];
                    dc.setAppServer(newAppServer);
                }
                sm.setDeploymentConfig(dc);
            }
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
        }
    }

    /**
     * Reads the app server from the system manager's deployment config; the config store is only
     * checked for null. Returns null when the config store or the deployment config is missing.
     */
    public static String getAppServerInfoFromConfigStore()
    throws AdminException {
        ConfigStore cs = null;
        SystemManager sm = null;
        DeploymentConfig dc = null;
        String appServer = null;
        try {
            cs = ConfigStoreFactory.getConfigStore();
            if (cs != null) {
                sm = SiteManager.getInstance().getSystemManager();
                dc = sm.getDeploymentConfig();
                if (dc != null) {
                    appServer = dc.getAppServer();
                }
            }
        } catch(Exception e) {
            logger.debug(e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
        }
        return appServer;
    }

    /**
     * Reads the app server from a JSON file under the etc directory, returning settingKeys[4] when
     * the file is absent or blank or lacks the key; unreadable or malformed content ends in
     * AdminException.
     */
    public static String getAppServerInfoFromLocalMachine()
    throws AdminException {
        String appServer = null;
        String infoFile = null;
        File file = null;
        String jsonStr = null;
        JSONObject json = null;
        try {
            infoFile = PathFinder.getEtcDir(false) + File.separator +
                    settingKeys[2];
            if (StringUtils.isBlank(infoFile)) {
                return appServer;
            }
            file = new File(infoFile);
            if (file.exists()) {
                jsonStr = FileUtil.readFileAsString(infoFile);
                if (!StringUtils.isBlank(jsonStr)) {
                    json = new JSONObject(jsonStr);
                    appServer = json.optString(settingKeys[3]);
                }
            }
            // fall back to the default when the file gave no value
            if (StringUtils.isEmpty(appServer)) {
                appServer = settingKeys[4];
            }
        } catch(Exception e) {
            logger.debug(e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
        }
        return appServer;
    }

    /**
     * Removes the local info file if present; the result of delete is ignored and any exception is
     * only logged, so callers never see a failure.
     */
    public static void deleteAppServerInfoLocalMachine() {
        String infoFile = null;
        File file = null;
        try {
            infoFile = PathFinder.getEtcDir(false) + File.separator +
                    settingKeys[5];
            if (!StringUtils.isBlank(infoFile)) {
                file = new File(infoFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch(Exception e) {
            logger.debug(e);
        }
    }
    
    /**
     * Reinitializes the app server; failures are only logged.
     */
    public static void reintializeAppServer() {
        try {
            AppServer.getInstance().initialize();
        } catch (Exception e) {
            logger.debug(e);
        }
    }
}
