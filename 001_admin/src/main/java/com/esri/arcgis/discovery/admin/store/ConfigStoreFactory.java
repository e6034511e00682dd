package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * Provides interfaces to work with configuration store.
 */
public class ConfigStoreFactory {

    public static final String CONFIG_STORE_CONN_FILE = "";

    public static final String CONFIG_STORE_CONN_FILE_UPGRADE = "";

    // File names of the connection files in the server's etc directory, kept in encoded form.
    private static final String[] configFileNames = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public static boolean loaded = false;

    // Reverses the XOR encoding of the stored file names using a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * If the configuration store connection file exists in server local directory it
     * implies that ArcGIS server or ArcGIS server role is connected to ArcGIS configuration store.
     * @return if configuration store connection file exists in server local directory this method returns true, otherwise
     * this method returns false.
     */
    public static boolean isConnected() {
        try {
            File configStoreConnectionFile = new File(
                    PathFinder.getEtcDir(true)
                    + File.separator
                    + configFileNames[2]
            );
            boolean exists = configStoreConnectionFile.exists();
            if (!exists) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * If the configuration store connection upgrade file exists in server local directory it
     * implies that an upgrade is required.
     * @return if configuration store connection upgrade file exists in server local directory this method returns true, otherwise
     * this method returns false.
     */
    public static boolean isUpgradeRequired() {
        try {
            File upgradeFile = new File(
                    PathFinder.getEtcDir(true)
                    + File.separator
                    + configFileNames[6]
            );
            boolean exists = upgradeFile.exists();
            if (exists) {
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Returns the configuration store connection info of the default configuration store to be created when ArcGIS
     * server is setup.
     * @return ConfigStoreConnection for the default configuration store
     */
    public static ConfigStoreConnection getDefaultConnection(boolean create) throws Exception {
        String configDirPath = PathFinder.getDefaultConfigStoreDir(create);
        File configDir = new File(configDirPath);
        ConfigStoreConnection storeConnection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        storeConnection.setConfigStoreClass(FSConfigPersistence.class.getName());
        storeConnection.setConnectionString(configDirPath);
        return storeConnection;
    }

    /**
     * Creates {@code ConfigStoreConnection} file with properties for the default ArcGIS server configuration store.
     * @throws Exception if {@code ConfigStoreConnection} file is not written successfully
     */
    public static void createDefaultConnection() throws Exception {
        writeConfigStoreConnection(getDefaultConnection(true));
    }

    /**
     * Returns the {@code ConfigStoreConnection} instance.
     * @return ConfigStoreConnection instance represents ArcGIS configuration store
     * @throws Exception if the ConfigStoreConnection file cannot be read
     */
    public static ConfigStoreConnection getConfigStoreConnection() throws Exception {
        String connFilePath = PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[7];
        return new ConfigStoreConnection(connFilePath);
    }

    /**
     * Returns the {@code ConfigStoreConnection} instance for upgrade.
     * @return ConfigStoreConnection instance represents ArcGIS configuration store
     * @throws Exception if the ConfigStoreConnection file cannot be read
     */
    public static ConfigStoreConnection getConfigStoreConnectionForUpgrade() throws Exception {
        String connFilePath = PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[3];
        return new ConfigStoreConnection(connFilePath);
    }

    /**
     * Returns the local copy of connection string of the server's machine.
     * @return ArcGIS Server's machine local connection path
     * @throws Exception if the ConfigStoreConnection file cannot be read or the value cannot be retrieved
     */
    public static String getLocalRepositoryPath() throws Exception {
        return getConfigStoreConnection().getLocalRepositoryPath();
    }

    /**
     * Returns the local copy of input directory path of the server's machine.
     * @return local copy of input directory path of the server's machine represents ArcGIS Server's machine local
     * input directory path
     * @throws Exception if the ConfigStoreConnection file cannot be read or the value cannot be retrieved
     */
    public static String getLocalInputDirPath() throws Exception {
        return getConfigStoreConnection().getLocalInputDirPath();
    }

    /**
     * Returns the local copy of server directory path of the server's machine.
     * @return server directory path of the server's machine represents ArcGIS Server's machine local server
     * directory path
     * @throws Exception if the ConfigStoreConnection file cannot be read or the value cannot be retrieved
     */
    public static String getLocalServerDirPath() throws Exception {
        return getConfigStoreConnection().getLocalServerDirPath();
    }

    /**
     * Returns the local copy of temporary directory path of the server's machine.
     * @return temporary directory path of the server's machine represents ArcGIS Server's machine local
     * temporary directory path
     * @throws Exception if the ConfigStoreConnection file cannot be read or the value cannot be retrieved
     */
    public static String getLocalTempDirPath() throws Exception {
        return getConfigStoreConnection().getLocalTempDirPath();
    }

    /**
     * Deletes configuration store connection file in server local directory.
     * @throws Exception if configuration store connection file exists but not deleted
     */
    public static void deleteConfigStoreConnection() throws Exception {
        String filePath = PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[5];
        File configStoreConnFile = new File(filePath);
        if (!configStoreConnFile.exists())
            return;
        if (configStoreConnFile.delete())
            return;
        throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(filePath).message());
    }

    /**
     * Deletes configuration store connection for upgrade file in server local directory.
     * @throws Exception if configuration store connection file exists but not deleted
     */
    public static void deleteConfigStoreConnectionForUpgrade() throws Exception {
        String filePath = PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[0];
        File configStoreConnFile = new File(filePath);
        if (!configStoreConnFile.exists())
            return;
        if (configStoreConnFile.delete())
            return;
        throw new Exception(AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR.params(filePath).message());
    }

    /**
     * Saves {@code ConfigStoreConnection} properties into the server local directory.
     * @param storeConn configuration store connection for the repository
     * @throws Exception on failure to serialize config, or failure to write serialized properties
     */
    public static void writeConfigStoreConnection(ConfigStoreConnection storeConn) throws Exception {
        Args.checkForNull(new Object[]{
                storeConn
        });
        storeConn.writeToFile(PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[4]);
    }

    /**
     * Saves {@code ConfigStoreConnection} properties for upgrade into the server local directory.
     * @param storeConn configuration store connection for the repository
     * @throws Exception on failure to serialize config, or failure to write serialized properties
     */
    public static void writeConfigStoreConnectionForUpgrade(ConfigStoreConnection storeConn) throws Exception {
        Args.checkForNull(new Object[]{
                storeConn
        });
        storeConn.writeToFile(PathFinder.getEtcDir(true)
                + File.separator
                + configFileNames[1]);
    }

    /**
     * Validates given {@code ConfigStoreConnection} and if validation is successful establishes connection with the
     * validated ConfigStoreConnection.
     * @param storeConn ConfigStoreConnection for a repository
     * @return If validation is successful and connection is established returns a ConfigStore instance represents
     * a configuration store
     * @throws Exception if validation fails or failed to establish connection
     */
    public static ConfigStore validate(ConfigStoreConnection storeConn) throws Exception {
        return validate(storeConn, true);
    }

    /**
     * Validates given {@code ConfigStoreConnection} and returns configuration store and if connect is true
     * opens a connection to the validated configuration store.
     * @param storeConn ConfigStoreConnection for a repository
     * @param connect if true attempt to establish connection with given ConfigStoreConnection
     * @return the validated ConfigStore, connected if requested
     * @throws Exception if validation fails or failed to establish connection
     */
    public static ConfigStore validate(ConfigStoreConnection storeConn, boolean connect) throws Exception {
        ConfigStore configStore = new ServerConfigStore();
        try {
            configStore.validate(storeConn);
            if (connect)
                configStore.connect(storeConn);
            return configStore;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Validates configuration store of the ConfigStoreConnection without checking the site stamp.
     * @param storeConn ConfigStoreConnection for a configuration store
     * @throws Exception validation fails
     */
    public static void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws Exception {
        ConfigStore configStore = new ServerConfigStore();
        configStore.validateWithoutSiteStamp(storeConn);
    }

    /**
     * Returns a connected instance of configuration store.
     * @return a ConfigStore instance represents configuration store
     * @throws Exception if the {@code ConfigStoreConnection} cannot be read or connecting to the configuration store fails
     */
    public static ConfigStore getConfigStore() throws Exception {
        return getConfigStoreEx(true);
    }

    /**
     * Returns an instance of configuration store with option to decide whether it is connected.
     * @param doConnect if true establishes connection with the configuration store
     * @return ConfigStore instance, connected if requested
     * @throws Exception if the {@code ConfigStoreConnection} cannot be read or connecting to the configuration store fails
     */
    public static ConfigStore getConfigStoreEx(boolean doConnect) throws Exception {
        ConfigStoreConnection storeConnection = getConfigStoreConnection();
        ConfigStore configStore = new ServerConfigStore();
        try {
            if (doConnect) {
                configStore.connect(storeConnection);
            }
            return configStore;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns a ConfigStore instance which could be connected depends on connect method argument.
     * @param conn ConfigStoreConnection of the site to be connected
     * @param connect if true attempt to establish connection with given ConfigStoreConnection
     * @return ConfigStore instance with or without established connection with configstore
     * @throws Exception if failed to connect to the configuration store
     */
    public static ConfigStore getConfigStore(ConfigStoreConnection conn,
                                             boolean connect) throws Exception {
        return getConfigStore(conn, connect, true);
    }

    /**
     * Returns an instance of configuration store with option to decide whether it is connected.
     * @param conn ConfigStoreConnection of the site to be connected
     * @param connect if true establishes connection with the configuration store
     * @param isCacheMode configuration store will be accessed in cache mode when true
     * @return ConfigStore instance, connected if requested
     * @throws Exception if connecting to the configuration store fails
     */
    public static ConfigStore getConfigStore(ConfigStoreConnection conn,
                                             boolean connect,
                                             boolean isCacheMode) throws Exception {
        ConfigStore configStore = new ServerConfigStore();
        try {
            if (connect)
                configStore.connect(conn, isCacheMode);
            return configStore;
        } catch (Exception e) {
            throw e;
        }
    }
}
