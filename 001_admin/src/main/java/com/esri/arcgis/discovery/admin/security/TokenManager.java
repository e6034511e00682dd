package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues the site's tokens and checks the tokens that requests bring.
 */
public interface TokenManager {

    /** Takes up the token service's properties (its key, its expiry limits) and the identity stores. */
    void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

    Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

    /** The parameters the token was issued with, once it has been found valid for the request. */
    TokenParams validateToken(String encryptedTokenString, RequestParams requestParams)
            throws InvalidTokenException, AGSSecurityException;

    String encrypt(String data);

    String decrypt(String encryptedString);
}
