package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A registered type: its name, its properties with their defaults, its informational properties,
 * and what may be uploaded to its services (the largest file, in bytes, and the file types).
 */
public class TypeInfo {

    static final String NAME = "name";
    static final String MAX_UPLOAD_FILE_SIZE = "maxUploadFileSize";
    static final String ALLOWED_UPLOAD_FILE_TYPES = "allowedUploadFileTypes";
    static final String PROPERTIES = "properties";
    static final String INFO = "info";

    private final String name;
    private long maxUploadFileSize = 0;
    private String allowedUploadFileTypes = "";
    private final Map<String, PropertyInfo> properties = new LinkedHashMap<String, PropertyInfo>();
    private final Map<String, String> info = new HashMap<String, String>();

    public TypeInfo(String name) {
        this.name = name;
    }

    /** The type that its registry entry defines. */
    TypeInfo(JSONObject definition) {
        this(definition.getString(NAME));
        maxUploadFileSize = definition.optLong(MAX_UPLOAD_FILE_SIZE);
        allowedUploadFileTypes = definition.optString(ALLOWED_UPLOAD_FILE_TYPES);
        JSONObject props = definition.optJSONObject(PROPERTIES);
        if (props != null) {
            for (String key : props.keySet()) {
                properties.put(key, new PropertyInfo(key, props.optString(key, null)));
            }
        }
        JSONObject infoProps = definition.optJSONObject(INFO);
        if (infoProps != null) {
            for (String key : infoProps.keySet()) {
                info.put(key, infoProps.getString(key));
            }
        }
    }

    public String getName() {
        return name;
    }

    public long getMaxUploadFileSize() {
        return maxUploadFileSize;
    }

    public String getAllowedUploadFileTypes() {
        return allowedUploadFileTypes;
    }

    /** The type's properties by name. */
    public Map<String, PropertyInfo> getAllObjectProperties() {
        return new LinkedHashMap<String, PropertyInfo>(properties);
    }

    /** The informational property's value, or null. */
    public String getInfoProperty(String propertyName) {
        return info.get(propertyName);
    }
}
