package com.esri.arcgis.discovery.admin.services.sds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SDSServiceManagerTest {

    @Test
    void serviceReadAndStored(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        ConfigStore store = FolderStores.create(home.resolve("store"));
        // The folder and type of the data-store services are hidden (""), and the hidden name prefix
        // ("") is always found, so one more character is cut: "abc" is the service "bc".
        Service stored = new Service(new ServiceTypeInfo(""));
        stored.setName("bc");
        stored.setJSONProperties(new com.esri.arcgis.discovery.json.JSONObject("{'layers':[1]}"));
        store.putService("", stored);
        SDSServiceManager sds = SDSServiceManager.getInstance();
        sds.initialize(store);
        sds.clearCache("t");

        assertEquals("{\"layers\":[1]}", sds.getService("t", "abc").toString());

        // The service's name is read from the JSON under a hidden key ("").
        JSONObject edited = new JSONObject("{'':{'':'abc'}}");
        sds.storeService("t", edited);
        Service service = store.getService("", "bc", "");
        assertEquals(State.STARTED, service.getConfiguredState());
        assertEquals(edited.toString(), service.getJsonProperties().toString());
        assertTrue(edited == sds.getService("t", "abc"));

        // A service not there yet is made without a name, which the store has no record for.
        assertThrows(IllegalArgumentException.class, () -> sds.storeService("t", new JSONObject("{'':{'':'xyz'}}")));
        assertEquals(1, store.getAllServices("").length);

        // Relating two services' portal items asks the site for its security settings; the site is
        // never connected (its connection file's name is hidden), so the portal is not reached.
        for (String name : new String[] {"from", "to"}) {
            Service feature = new Service(new ServiceTypeInfo("FeatureServer"));
            feature.setName(name);
            store.putService("", feature);
        }
        ServiceManager.getInstance().initialize(store, null);
        AdminException e = assertThrows(AdminException.class, () -> sds.addItemRelationship("from", "to", "Service2Data", "t", "r"));
        assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), e.getMessage());
    }
}
