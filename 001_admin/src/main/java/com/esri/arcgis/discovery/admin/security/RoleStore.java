/*
 * Declares the role store's operations. A role can be listed by name pattern or by page, looked up
 * by name, counted, added, updated and deleted. Users and roles can be linked from either side:
 * from one user with a list of role names, or from one role with a list of user names.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;

/**
 * Where the site's roles, and the users' roles, are kept. The list methods fill the given list and
 * return whether more match than were given.
 */
public interface RoleStore {

    /**
     * Lists the names of the users in the given role, filtered by pattern and capped at maxCount.
     */
    boolean getUsersWithinRole(String role, List<String> usernames, String pattern, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    boolean getRolesForUser(String username, List<String> rolenames, String pattern, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    void addRole(Role role) throws AGSSecurityException;

    void updateRole(Role role) throws AGSSecurityException;

    void deleteRole(String role) throws AGSSecurityException;

    void assignRoles(String username, List<String> rolenames) throws AGSSecurityException;

    void removeRoles(String username, List<String> rolenames) throws AGSSecurityException;

    void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException;

    void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException;

    boolean getAllRoles(List<Role> roles, String pattern, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    /**
     * The paged form takes a start index in place of a name pattern.
     */
    boolean getAllRoles(List<Role> roles, int startIndex, int maxCount)
            throws IllegalArgumentException, AGSSecurityException;

    Role getRole(String roleName) throws AGSSecurityException;

    /**
     * Returned as a long, so the total is not bounded by the int maxCount used for listing.
     */
    long getTotalRoles() throws AGSSecurityException;
}
