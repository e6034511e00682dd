package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * An item uploaded to the site: its id, its file's name and the folder that holds the file. Its
 * record is a JSON object: {"itemID", "itemName", "pathOnServer"} (a package has no path until it is
 * looked up).
 */
public class Item {

    static final String ITEM_ID = "itemID";
    static final String ITEM_NAME = "itemName";
    static final String PATH_ON_SERVER = "pathOnServer";

    private String itemID;
    private final String itemName;
    private String pathOnServer;

    public Item(String itemID, String itemName, String pathOnServer) {
        this.itemID = itemID;
        this.itemName = itemName;
        this.pathOnServer = pathOnServer;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getItemName() {
        return itemName;
    }

    /** The folder that holds the item's file. */
    public String getPathOnServer() {
        return pathOnServer;
    }

    public void setPathOnServer(String pathOnServer) {
        this.pathOnServer = pathOnServer;
    }

    public static JSONObject toJSON(Item item) {
        return new JSONObject().put(ITEM_ID, item.itemID).put(ITEM_NAME, item.itemName)
                .put(PATH_ON_SERVER, item.pathOnServer);
    }

    public static Item fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        return new Item(object.getString(ITEM_ID), object.getString(ITEM_NAME), object.optString(PATH_ON_SERVER, null));
    }
}
