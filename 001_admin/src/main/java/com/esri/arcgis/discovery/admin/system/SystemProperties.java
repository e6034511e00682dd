package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties: named settings that replace the site's defaults.
 */
public class SystemProperties {

    private final JSONObject properties;

    public SystemProperties(JSONObject properties) {
        this.properties = properties;
    }

    public boolean has(String name) {
        return properties.has(name);
    }

    /** The property's value as text, or the default when there is no such property. */
    public String optString(String name, String defaultValue) {
        return properties.optString(name, defaultValue);
    }

    /** The property's value as a number; refused when there is no such property or it is no number. */
    public int getInt(String name) throws AdminException {
        try {
            return properties.getInt(name);
        } catch (JSONException e) {
            throw new AdminException(e.getMessage(), e);
        }
    }

    /** The property's value as text; refused when there is no such property. */
    public String getString(String name) throws AdminException {
        try {
            return properties.getString(name);
        } catch (JSONException e) {
            throw new AdminException(e.getMessage(), e);
        }
    }
}
