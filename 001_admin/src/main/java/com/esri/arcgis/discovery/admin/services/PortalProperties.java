package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service's properties in the portal the site federates with: the portal items that stand for
 * it, an array of {"itemID", "type"} objects under {@value #PORTAL_ITEMS}.
 */
public class PortalProperties extends JSONObject {

    public static final String PORTAL_ITEMS = "portalItems";
    public static final String ITEM_ID = "itemID";

    public PortalProperties(String json) {
        super(json);
    }
}
