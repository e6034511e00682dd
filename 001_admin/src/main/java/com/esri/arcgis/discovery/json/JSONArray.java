/*
 * Narrows org.json's array so that reads, typed lookups and chained puts give this package's types
 * and errors; text is parsed through this package's tokener, so nested values come out as this
 * package's objects.
 */
package com.esri.arcgis.discovery.json;

/**
 * A JSON array on org.json's; the objects and arrays it parses and hands out are this
 * package's types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(String source) {
        this(new JSONTokener(source));
    }

    public JSONArray(JSONTokener tokener) {
        super(tokener);
    }

    @Override
    public Object get(int index) {
        Object value = opt(index);
        // opt gives null for an index past the end, which fails here with this package's
        // exception; a stored JSON null is returned.
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    @Override
    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray put(Object value) {
        super.put(value);
        return this;
    }
}
