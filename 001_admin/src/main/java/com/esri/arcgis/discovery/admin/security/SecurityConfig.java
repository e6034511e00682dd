package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The security configuration of the site: the protocol its web endpoints use, and whether they are
 * served over SSL, over plain HTTP, or both; and the properties of the portal the site federates
 * with, if it does (an object of text values under {@value #PORTAL_PROPERTIES}).
 */
public class SecurityConfig {

    static final String PROTOCOL = "protocol";
    static final String SSL_ENABLED = "sslEnabled";
    static final String HTTP_ENABLED = "httpEnabled";
    static final String PORTAL_PROPERTIES = "portalProperties";

    private final String protocol;
    private final boolean sslEnabled;
    private final boolean httpEnabled;
    private final Map<String, String> portalProperties = new HashMap<String, String>();

    public SecurityConfig(String protocol, boolean sslEnabled, boolean httpEnabled) {
        this.protocol = protocol;
        this.sslEnabled = sslEnabled;
        this.httpEnabled = httpEnabled;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    /** The properties of the portal the site federates with; none when it does not. */
    public Map<String, String> getPortalProperties() {
        return new HashMap<String, String>(portalProperties);
    }

    public static SecurityConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        SecurityConfig config = new SecurityConfig(object.getString(PROTOCOL), object.getBoolean(SSL_ENABLED),
                object.getBoolean(HTTP_ENABLED));
        JSONObject portal = object.optJSONObject(PORTAL_PROPERTIES);
        if (portal != null) {
            for (String key : portal.keySet()) {
                config.portalProperties.put(key, portal.getString(key));
            }
        }
        return config;
    }
}
