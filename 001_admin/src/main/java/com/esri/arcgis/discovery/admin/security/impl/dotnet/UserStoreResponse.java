package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A .NET membership provider's answer to a {@link UserStoreRequest}: the fields its operation gives are set.
 */
public class UserStoreResponse extends Response {

    private static final long serialVersionUID = 1L;

    public boolean isReadOnly;
    public User user;
    public long totalUsers;
    public List<User> listOfUsers = new ArrayList<User>();
    public boolean hasMore;
    public boolean isUserValid;
}
