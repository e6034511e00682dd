package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A folder of services; the root folder's name is empty. Its record is a JSON object:
 * {"folderName", "description"}.
 */
public class Folder {

    static final String FOLDER_NAME = "folderName";
    static final String DESCRIPTION = "description";

    private final String name;
    private String description = null;

    public Folder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public static JSONObject toJSON(Folder folder) {
        JSONObject object = new JSONObject().put(FOLDER_NAME, folder.name);
        object.putOpt(DESCRIPTION, folder.description);
        return object;
    }

    public static Folder fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        Folder folder = new Folder(object.getString(FOLDER_NAME));
        folder.setDescription(object.optString(DESCRIPTION, null));
        return folder;
    }
}
