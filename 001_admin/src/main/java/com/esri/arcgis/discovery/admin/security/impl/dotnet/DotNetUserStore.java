/*
 * Implements the user-store interface by turning each user operation into a typed
 * UserStoreRequest, passing it to the base class through sendRequest, and reading the matching
 * field of the UserStoreResponse it gets back. Any exception raised along that path reaches the
 * caller wrapped in an AGSSecurityException. initialize records the properties and sends an
 * INITIALIZE request. testConnection instead builds a temporary server context and utility object
 * from the provider class name and tears both down afterwards. encrypt and decrypt act on copies
 * of a property map through Util and a Cryptographer owned by the instance.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest.UserStoreRequestType;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetUserStore extends DotNetStoreBase implements UserStore {
    /**
     * Filled once by the static block, one decoded entry per encoded one. Index 0 is the provider
     * class name, 1 and 3 are key names for encrypt and decrypt, 2 is passed to context creation,
     * and 4 and 5 are the secret question and answer given to new users.
     */
    private static final String[] configStrings;
    private static final String lookupKey;
    public static final String ADMIN_USER_PWD = "";

    /**
     * The exact map last passed to initialize, which getProperties returns as is; it stays null
     * until initialize runs.
     */
    private Map<String,String> properties = null;
    /**
     * Created once in the constructor and shared by encrypt and decrypt.
     */
    private Cryptographer cryptographer = null;

    static {
        lookupKey = decode("");
        String[] encoded = { "", "", "", "", "", "" };
        configStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            configStrings[i] = decode(encoded[i]);
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String value) {
        // Each character is XORed with the key for its position modulo 5; for example, position 7
        // gives 7 % 5 = 2 and key 100. Applying decode twice returns the input.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 72; break;
                case 1: key = 71; break;
                case 2: key = 100; break;
                case 3: key = 51; break;
                default: key = 64; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one identity.
        return new String(chars).intern();
    }

    public DotNetUserStore() {
        super();
        cryptographer = new Cryptographer();
    }

    @Override
    public String getProviderClassName() {
        return configStrings[0];
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Map<String, String> encrypt(Map<String, String> props)
            throws AGSSecurityException {
        Map<String, String> encryptedProps = null;
        // A null map yields null, not an empty map.
        if (props == null)
            return encryptedProps;
        // Util works on a shallow copy, so puts made during encryption don't touch the caller's
        // map.
        encryptedProps = new HashMap<String, String>(props);
        Util.encryptKey(encryptedProps, configStrings[1], cryptographer);
        return encryptedProps;
    }

    @Override
    public Map<String, String> decrypt(Map<String, String> props)
            throws AGSSecurityException {
        Map<String, String> decryptedProps = null;
        if (props == null)
            return decryptedProps;
        decryptedProps = new HashMap<String, String>(props);
        // The key name comes from index 3, not the index 1 that encrypt uses.
        Util.decryptKey(decryptedProps, configStrings[3], cryptographer);
        return decryptedProps;
    }

    @Override
    public boolean testConnection(Map<String, String> props)
            throws AGSSecurityException {
        ServerContext context = null;
        UtilityObject utilityObject = null;
        try {
            context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, configStrings[2], null);
            // The connection counts as good only when a non-null utility object is created from
            // the provider class name and the given props.
            utilityObject = context.createUtilityObject(getProviderClassName(), props);
            if (utilityObject != null)
                return true;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
        finally
        {
            // The finally block runs even after return true. It shuts down the utility object and
            // then ends the context, swallowing their errors so that a cleanup failure can't
            // replace the result or the wrapped exception.
            if (utilityObject != null)
                try {utilityObject.shutdown();} catch(Exception e1) {}
            if (context != null)
                try {context.terminate();} catch(Exception e2) {}
        }
        // Reached only when createUtilityObject returned null without throwing.
        return false;
    }

    @Override
    public void initialize(Map<String, String> props)
            throws AGSSecurityException {
        try
        {
            // The props are stored before the request is sent, so getProperties reflects them even
            // if INITIALIZE fails.
            this.properties = props;
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.INITIALIZE);
        	request.props = props;
        	sendRequest(request);
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public boolean isReadOnly() throws AGSSecurityException {
        try
        {
            UserStoreResponse response = sendRequest(new UserStoreRequest(UserStoreRequestType.IS_READ_ONLY));
            return response.isReadOnly;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public void addUser(User user) throws AGSSecurityException {
        try
        {
            // Whatever secret answer and question the caller set are overwritten on the caller's
            // own User object with fixed values before sending.
            user.setSecretAnswer(configStrings[5]);
            user.setSecretQuestion(configStrings[4]);
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.ADD_USER);
        	request.user = user;
            sendRequest(request);
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public void updateUser(User user) throws AGSSecurityException {
        try
        {
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.UPDATE_USER);
        	request.user = user;
            sendRequest(request);
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public void deleteUser(String userName) throws AGSSecurityException {
        try
        {
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.DELETE_USER);
        	request.userName = userName;
            sendRequest(request);
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public User getUser(String userName) throws AGSSecurityException {
        try
        {
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_USER);
        	request.userName = userName;
            UserStoreResponse response = sendRequest(request);
            // Returns the response's user with no null check.
            return response.user;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public long getTotalUsers() throws AGSSecurityException {
        try
        {
            UserStoreResponse response = sendRequest(new UserStoreRequest(UserStoreRequestType.GET_TOTAL_USERS));
            return response.totalUsers;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public boolean getAllUsers(List<User> userList, String filter, int maxCount)
            throws IllegalArgumentException, AGSSecurityException {
        try
        {
            UserStoreRequest request = null;
            // A null or empty filter falls to the paged branch starting at index 0.
            if (filter != null && !filter.equals(""))
            {
                request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
                request.filter = filter;
                // A limit of zero or less becomes 1000; for example, maxCount 0 asks for 1000 and
                // maxCount 50 asks for 50.
                request.maxCount = (maxCount > 0 ? maxCount : 1000);
                UserStoreResponse response = sendRequest(request);
                // Results are appended to the caller's list, never replacing what it already
                // holds, and the response's hasMore flag is returned.
                userList.addAll(response.listOfUsers);
                return response.hasMore;
            }
            else
            {
                request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
                request.startIndex = 0;
                request.pageSize = (maxCount > 0 ? maxCount : 1000);
                UserStoreResponse response = sendRequest(request);
                userList.addAll(response.listOfUsers);
                return response.hasMore;
            }
        }
        catch (Exception exc) {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public boolean getAllUsers(List<User> userList, int startIndex,
            int pageSize) throws IllegalArgumentException,
            AGSSecurityException {
        try
        {
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.GET_ALL_USERS_PAGED);
        	request.startIndex = startIndex;
        	// startIndex is passed unchanged; for example, startIndex 200 with pageSize 0 requests
        	// up to 1000 users starting at index 200.
        	request.pageSize = (pageSize > 0 ? pageSize : 1000);
            UserStoreResponse response = sendRequest(request);
            userList.addAll(response.listOfUsers);
            return response.hasMore;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public boolean validateUser(String userName, String password)
            throws AGSSecurityException {
        try
        {
        	UserStoreRequest request = new UserStoreRequest(UserStoreRequestType.VALIDATE_USER);
        	request.userName = userName;
        	request.password = password;
            UserStoreResponse response = sendRequest(request);
            // The answer comes entirely from the response's isUserValid flag.
            return response.isUserValid;
        }
        catch (Exception exc)
        {
            throw new AGSSecurityException(exc);
        }
    }

    @Override
    public String resetPassword(String userName, String secretAnswer)
            throws AGSSecurityException {
        return null;
    }

    @Override
    public void changePassword(String userName, String oldPassword,
            String newPassword) throws AGSSecurityException {
    }
    
    @Override
    public void changeSecretQuestion(String userName, String password, String newSecretQuestion, String newSecretAnswer) throws AGSSecurityException {
    }

    @Override
    public void cleanup() {
        try
        {
            // Errors from the base cleanup are swallowed, so cleanup never throws.
            super.cleanup();
        }
        catch (Exception exc) {}
    }

    private UserStoreResponse sendRequest(UserStoreRequest request) throws Exception
    {
        try {
            // Casts the base-class result to UserStoreResponse and rethrows any exception
            // unchanged; each public method does its own wrapping.
            return (UserStoreResponse)super.handleRequest(request);
        } catch (Exception exc) {
            throw exc;
        }
    }
}
