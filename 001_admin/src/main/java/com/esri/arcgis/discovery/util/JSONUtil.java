package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for JSON values.
 */
public class JSONUtil {

    /**
     * The object's top-level members as a map of their names to their values as text.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : json.keySet()) {
            map.put(key, json.get(key).toString());
        }
        return map;
    }
}
