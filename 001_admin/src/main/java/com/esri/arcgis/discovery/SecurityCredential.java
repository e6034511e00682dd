package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The user a request runs for and that user's roles, kept as one delimited text.
 */
public class SecurityCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String roles;

    public SecurityCredential() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
