/*
 * Describes one user-store call to a .NET membership provider. The type picks the operation, and
 * only the fields that operation needs are filled in; the others keep their defaults of null or
 * zero.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Map;

/**
 * A user-store operation for a .NET membership provider; the fields that the operation needs are set.
 */
public class UserStoreRequest extends Request {

    private static final long serialVersionUID = 1L;

    public enum UserStoreRequestType {
        INITIALIZE,
        IS_READ_ONLY,
        ADD_USER,
        UPDATE_USER,
        DELETE_USER,
        GET_USER,
        GET_TOTAL_USERS,
        GET_ALL_USERS_WITH_FILTER,
        GET_ALL_USERS_PAGED,
        VALIDATE_USER
    }

    /**
     * The only final field; every other field is public and mutable and is set after construction.
     */
    public final UserStoreRequestType type;
    public Map<String, String> props;
    public User user;
    public String userName;
    public String password;
    public String filter;
    public int maxCount;
    public int startIndex;
    /**
     * Kept apart from maxCount, so a paged listing can carry both a page size and a cap.
     */
    public int pageSize;

    public UserStoreRequest(UserStoreRequestType type) {
        this.type = type;
    }
}
