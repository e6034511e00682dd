package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.StoreResourceManager;

/**
 * The items uploaded to the site, kept as records in its configuration store.
 */
public class UploadsManager extends StoreResourceManager {

    private static final UploadsManager instance = new UploadsManager();

    public static UploadsManager getInstance() {
        return instance;
    }

    /** The item of that id, or null when the site has none. */
    public Item getItem(String itemID) throws AdminException {
        return configStore.getUploadedItem(itemID);
    }
}
