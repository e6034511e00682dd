package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A registered service type: besides a type's own, the Java class that implements it (its CLSID)
 * and the extension types its services may have.
 */
public class ServiceTypeInfo extends TypeInfo {

    static final String TYPE_CLSID = "typeCLSID";
    static final String EXTENSIONS = "extensions";

    private String typeCLSID = null;
    private final Map<String, ExtensionTypeInfo> extensions = new HashMap<String, ExtensionTypeInfo>();

    /** A service type known by its name only. */
    public ServiceTypeInfo(String type) {
        super(type);
    }

    ServiceTypeInfo(JSONObject definition) {
        super(definition);
        typeCLSID = definition.optString(TYPE_CLSID, null);
        JSONArray extensionTypes = definition.optJSONArray(EXTENSIONS);
        for (int i = 0; extensionTypes != null && i < extensionTypes.length(); i++) {
            ExtensionTypeInfo extension = new ExtensionTypeInfo(getName(), extensionTypes.getJSONObject(i));
            extensions.put(extension.getName(), extension);
        }
    }

    /** The name of the Java class that implements the type's services. */
    public String getTypeCLSID() {
        return typeCLSID;
    }

    ExtensionTypeInfo getExtensionTypeInfo(String extensionType) {
        return extensions.get(extensionType);
    }
}
