/*
 * Reads, renames, flags and removes site machines through a ConfigStore, which holds the records.
 * Changes go back through putServerMachine or removeServerMachine, and nothing is kept in this
 * class between calls. Methods that change a machine first look it up through existing, which
 * turns a missing record into an AdminException with SERVER_MACHINE_NOT_FOUND.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The machines of the site, kept as records in its configuration store.
 */
public class ServerMachineManager {

    private final ConfigStore configStore;

    public ServerMachineManager(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    /** The machine of that name, or null when the site has no such machine. */
    public ServerMachine getServerMachine(String machineName) throws AdminException {
        return configStore.getServerMachine(machineName);
    }

    public ServerMachine[] getAllServerMachines() throws AdminException {
        return configStore.getAllServerMachines();
    }

    /** The site's machines that are not under maintenance, by name. */
    public Map<String, ServerMachine> getAvailableServerMachines() throws AdminException {
        // A LinkedHashMap keeps the order in which the store returned the machines; if two
        // machines shared a name, only the last one would remain.
        Map<String, ServerMachine> machines = new LinkedHashMap<String, ServerMachine>();
        for (ServerMachine machine : configStore.getAllServerMachines()) {
            if (!machine.isUnderMaintenance()) {
                machines.put(machine.getMachineName(), machine);
            }
        }
        return machines;
    }

    public void renameServerMachine(String machineName, String newMachineName) throws AdminException {
        // The record is first written under the new name and only then removed under the old one,
        // so at no step is the machine absent from the store.
        ServerMachine machine = existing(machineName);
        machine.setMachineName(newMachineName);
        configStore.putServerMachine(machine);
        configStore.removeServerMachine(machineName);
    }

    /** Marks whether the machine must synchronize its local copy of the site, and logs why. */
    public void setSynchronizeFlag(boolean synchronize, String machineName, String reason) throws AdminException {
        ServerMachine machine = existing(machineName);
        machine.setSynchronize(synchronize);
        configStore.putServerMachine(machine);
        // The log entry is written only after putServerMachine returns; an AdminException from the
        // store skips it.
        LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir()).log(Level.INFO,
                AgsadminLogCode.SERVER_MACHINE_SYNCHRONIZE_FLAG_SET.params(machineName, synchronize, reason));
    }

    public void unregisterServerMachine(String machineName) throws AdminException {
        // A false result means no record of that name existed, and it raises the same not-found
        // error that existing gives.
        if (!configStore.removeServerMachine(machineName)) {
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_NOT_FOUND.params(machineName));
        }
    }

    /**
     * Shared lookup for methods that modify a machine, so they never work on a null record.
     */
    private ServerMachine existing(String machineName) throws AdminException {
        ServerMachine machine = configStore.getServerMachine(machineName);
        if (machine == null) {
            throw new AdminException(AgsadminLogCode.SERVER_MACHINE_NOT_FOUND.params(machineName));
        }
        return machine;
    }
}
