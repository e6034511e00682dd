/*
 * Opens a filesystem config store from a connection naming the persistence class and a store
 * folder, then checks how ServerMachineManager lists, finds, flags, renames and unregisters
 * machines whose records are JSON files under machines. It separates the operations that must read
 * a record back from those that only need its name.
 */
package com.esri.arcgis.discovery.admin.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMachineManagerTest {

    @Test
    void machinesKeptInTheStore(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigPersistence.class.getName());
        conn.setConnectionString(Files.createDirectory(home.resolve("store")).toString());
        ConfigStore store = ConfigStoreFactory.getConfigStore(conn, true);
        ServerMachineManager machines = new ServerMachineManager(store);
        // An empty store lists an empty array, not null.
        assertEquals(0, machines.getAllServerMachines().length);

        ServerMachine machine = new ServerMachine("m1.example.com");
        machine.setAdminURL("http://m1.example.com:6080/admin");
        // The machine is written through the store, not the manager; the manager sees it only as
        // the file under machines.
        store.putServerMachine(machine);
        // ServerMachine's JSON keys are hidden (""), so the record keeps only the last value put, and
        // reading it back fails (getString("") of a boolean): listing, lookup, flag and rename stop there.
        Path record = home.resolve("store").resolve("machines").resolve("m1.example.com.json");
        assertEquals("{\"\":false}", Files.readString(record));
        assertThrows(JSONException.class, machines::getAllServerMachines);
        assertThrows(JSONException.class, () -> machines.getServerMachine("m1.example.com"));
        assertThrows(JSONException.class, () -> machines.setSynchronizeFlag(true, "m1.example.com", "changed"));
        assertThrows(JSONException.class, () -> machines.renameServerMachine("m1.example.com", "m2.example.com"));

        // An unknown name gives null without reading any record.
        assertNull(machines.getServerMachine("m2.example.com"));
        // Flagging an unknown machine is refused with AdminException, unlike the failed reads
        // above, which surface the JSONException itself.
        assertThrows(AdminException.class, () -> machines.setSynchronizeFlag(true, "m2.example.com", "changed"));

        // Unregistering needs no read.
        machines.unregisterServerMachine("m1.example.com");
        // Unregistering deletes the machine's JSON file.
        assertFalse(Files.exists(record));
        // A second unregister is refused, since no record remains.
        assertThrows(AdminException.class, () -> machines.unregisterServerMachine("m1.example.com"));
    }
}
