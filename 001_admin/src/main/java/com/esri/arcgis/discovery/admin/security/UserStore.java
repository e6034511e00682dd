/*
 * Declares the user store's operations. These are setup and a connection test from properties,
 * encryption and decryption of those properties, and a read-only query. The rest are validating,
 * adding, updating, deleting and looking up users, changing passwords and secret questions,
 * resetting a password from a secret answer, counting users, and listing them by name pattern or
 * by page.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * Where the site's users are kept. The list methods fill the given list and return whether more
 * users match than were given.
 */
public interface UserStore {

    void initialize(Map<String, String> props) throws AGSSecurityException;

    /**
     * Takes its own properties map, separate from the one given to initialize.
     */
    boolean testConnection(Map<String, String> props) throws AGSSecurityException;

    Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException;

    Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException;

    boolean isReadOnly() throws AGSSecurityException;

    boolean validateUser(String username, String password) throws AGSSecurityException;

    void addUser(User user) throws AGSSecurityException;

    void updateUser(User user) throws AGSSecurityException;

    void deleteUser(String username) throws AGSSecurityException;

    void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

    String resetPassword(String username, String answer) throws AGSSecurityException;

    void changeSecretQuestion(String username, String password, String question, String answer)
            throws AGSSecurityException;

    /**
     * Fills users with at most maxCount users whose names match pattern.
     */
    boolean getAllUsers(List<User> users, String pattern, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    boolean getAllUsers(List<User> users, int startIndex, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    User getUser(String username) throws AGSSecurityException;

    long getTotalUsers() throws AGSSecurityException;
}
