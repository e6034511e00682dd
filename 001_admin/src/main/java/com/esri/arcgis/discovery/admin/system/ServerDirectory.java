package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;

/**
 * A server directory of the site: a folder where services keep what they make (caches, job
 * results, output, indexes), and the virtual path under which the web serves it. Its record is a
 * JSON object: {"name", "type", "physicalPath", "virtualPath"}. Service properties name a server
 * directory's folder by the placeholder ${name}.
 */
public class ServerDirectory {

    static final String NAME = "name";
    static final String TYPE = "type";
    static final String PHYSICAL_PATH = "physicalPath";
    static final String VIRTUAL_PATH = "virtualPath";

    private final String name;
    private final ServerDirectoryType type;
    private final String directoryPath;
    private final String virtualPath;

    public ServerDirectory(String name, ServerDirectoryType type, String directoryPath, String virtualPath) {
        this.name = name;
        this.type = type;
        this.directoryPath = directoryPath;
        this.virtualPath = virtualPath;
    }

    public String getName() {
        return name;
    }

    public ServerDirectoryType getType() {
        return type;
    }

    /** The folder's path on disk. */
    public String getDirectoryPath() {
        return directoryPath;
    }

    public String getVirtualPath() {
        return virtualPath;
    }

    /** The properties with each server directory's placeholder in their text values replaced by its folder's path. */
    public static JSONObject externalizeServerDirPaths(JSONObject properties) throws AdminException {
        ServerDirectory[] directories = SiteManager.getInstance().getSystemManager().getAllDirectories();
        JSONObject external = new JSONObject();
        for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = properties.get(key);
            if (value instanceof String) {
                for (ServerDirectory directory : directories) {
                    value = ((String) value).replace("${" + directory.getName() + "}", directory.getDirectoryPath());
                }
            }
            external.put(key, value);
        }
        return external;
    }

    public static JSONObject toJSON(ServerDirectory directory) {
        return new JSONObject().put(NAME, directory.name).put(TYPE, directory.type.name())
                .put(PHYSICAL_PATH, directory.directoryPath).put(VIRTUAL_PATH, directory.virtualPath);
    }

    public static ServerDirectory fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        return new ServerDirectory(object.getString(NAME), ServerDirectoryType.valueOf(object.getString(TYPE)),
                object.getString(PHYSICAL_PATH), object.optString(VIRTUAL_PATH, null));
    }
}
