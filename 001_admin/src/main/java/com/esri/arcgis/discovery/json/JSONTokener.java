package com.esri.arcgis.discovery.json;

/**
 * Tokener whose nested objects and arrays are this package's {@link JSONObject} and
 * {@link JSONArray}, and whose syntax errors are this package's {@link JSONException}.
 */
public class JSONTokener extends org.json.JSONTokener {

    public JSONTokener(String source) {
        super(source);
    }

    @Override
    public Object nextValue() {
        char c = nextClean();
        back();
        if (c == '{') {
            return new JSONObject(this);
        }
        if (c == '[') {
            return new JSONArray(this);
        }
        return super.nextValue();
    }

    @Override
    public JSONException syntaxError(String message) {
        return new JSONException(message + this);
    }

    @Override
    public JSONException syntaxError(String message, Throwable causedBy) {
        return new JSONException(message + this, causedBy);
    }
}
