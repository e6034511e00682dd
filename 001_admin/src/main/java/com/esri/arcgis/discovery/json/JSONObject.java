/*
 * Narrows org.json's object so that reads, typed lookups and chained puts give this package's
 * types and errors; text and tokeners parse through this package's tokener, so nested values come
 * out as this package's objects and arrays.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON object on org.json's; the objects and arrays it parses and hands out are this
 * package's types.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String source) {
        this(new JSONTokener(source));
    }

    public JSONObject(JSONTokener tokener) {
        super(tokener);
    }

    public JSONObject(Map<?, ?> map) {
        super(map);
    }

    @Override
    public Object get(String key) {
        Object value = opt(key);
        // A missing key fails with this package's exception and the key quoted, e.g. a missing
        // "type" gives JSONObject["type"] not found.; a key that holds JSON null is present, so
        // its value is returned.
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        // Only this package's object passes; an object of org.json's own type stored here is
        // refused like any other value.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    @Override
    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    @Override
    public JSONObject optJSONObject(String key) {
        // Gives null, not the value, when the key holds an object of org.json's own type.
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONObject put(String key, boolean value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, Collection<?> value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, double value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, int value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, long value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, Map<?, ?> value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
