package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;

/**
 * The configuration store of a site. A FILESYSTEM connection whose store class is
 * {@link FSConfigPersistence} opens the folder that its connection string names; other connections
 * are refused.
 */
public class ServerConfigStore implements ConfigStore {

    private FSConfigPersistence persistence = null;
    private boolean cacheMode = false;

    @Override
    public void validate(ConfigStoreConnection storeConn) throws AdminException {
        FSConfigPersistence store = open(storeConn);
        if (storeConn.getSiteStamp() != null && !storeConn.getSiteStamp().equals(store.getSiteStamp())) {
            throw new AdminException(AgsadminLogCode.SITE_STAMP_MISMATCH.params(storeConn.getSiteStamp()));
        }
    }

    @Override
    public void validateWithoutSiteStamp(ConfigStoreConnection storeConn) throws AdminException {
        open(storeConn);
    }

    @Override
    public void connect(ConfigStoreConnection storeConn) throws AdminException {
        connect(storeConn, false);
    }

    @Override
    public void connect(ConfigStoreConnection storeConn, boolean isCacheMode) throws AdminException {
        persistence = open(storeConn);
        cacheMode = isCacheMode;
    }

    @Override
    public String getSiteKey() throws AdminException {
        return connected().getSiteKey();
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

    private FSConfigPersistence connected() throws AdminException {
        if (persistence == null) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_CONNECTED);
        }
        return persistence;
    }

    private static FSConfigPersistence open(ConfigStoreConnection storeConn) throws AdminException {
        Args.checkForNull(storeConn);
        if (storeConn.getType() != ConfigStoreType.FILESYSTEM
                || !FSConfigPersistence.class.getName().equals(storeConn.getConfigStoreClass())) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_SUPPORTED.params(storeConn.getType(),
                    storeConn.getConfigStoreClass()));
        }
        FSConfigPersistence store = new FSConfigPersistence(storeConn.getConnectionString());
        if (!store.isUsable()) {
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_NOT_ACCESSIBLE.params(storeConn.getConnectionString()));
        }
        return store;
    }
}
