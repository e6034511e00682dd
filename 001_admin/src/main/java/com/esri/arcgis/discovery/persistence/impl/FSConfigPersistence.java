package com.esri.arcgis.discovery.persistence.impl;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The file-system configuration store: a folder that holds the site's records as files, one
 * sub-folder for each kind of record. A machine's record is the machine's JSON form, in a file
 * named after the machine.
 */
public class FSConfigPersistence {

    static final String MACHINES = "machines";
    static final String SITE = "site";
    static final String SITE_KEY = "key";
    static final String SITE_STAMP = "stamp";
    private static final String JSON = ".json";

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
        String[] names = new File(folder, MACHINES).list((dir, name) -> name.endsWith(JSON));
        if (names == null) {
            return new ServerMachine[0];
        }
        Arrays.sort(names);
        ServerMachine[] machines = new ServerMachine[names.length];
        for (int i = 0; i < names.length; i++) {
            machines[i] = ServerMachine.fromJSONString(read(MACHINES, names[i]));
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
