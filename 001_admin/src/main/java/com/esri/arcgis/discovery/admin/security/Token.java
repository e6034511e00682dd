package com.esri.arcgis.discovery.admin.security;

/**
 * An issued token: its encrypted text and when it expires (epoch milliseconds).
 */
public class Token {

    private final String tokenString;
    private final String expires;

    public Token(String tokenString, String expires) {
        this.tokenString = tokenString;
        this.expires = expires;
    }

    public String getTokenString() {
        return tokenString;
    }
}
