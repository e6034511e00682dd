package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The security configuration of the site: the protocol its web endpoints use, and whether they are
 * served over SSL, over plain HTTP, or both.
 */
public class SecurityConfig {

    static final String PROTOCOL = "protocol";
    static final String SSL_ENABLED = "sslEnabled";
    static final String HTTP_ENABLED = "httpEnabled";

    private final String protocol;
    private final boolean sslEnabled;
    private final boolean httpEnabled;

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

    public static SecurityConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        return new SecurityConfig(object.getString(PROTOCOL), object.getBoolean(SSL_ENABLED), object.getBoolean(HTTP_ENABLED));
    }
}
