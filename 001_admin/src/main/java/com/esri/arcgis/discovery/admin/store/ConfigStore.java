package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;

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

    void putServerMachine(ServerMachine machine) throws AdminException;

    /** The machine of that name, or null when the site has no such machine. */
    ServerMachine getServerMachine(String machineName) throws AdminException;

    ServerMachine[] getAllServerMachines() throws AdminException;

    /** Deletes the machine's record; false when there was none. */
    boolean removeServerMachine(String machineName) throws AdminException;

    /** Copies the store's records into the given folder. */
    void copyTo(String folder) throws AdminException;
}
