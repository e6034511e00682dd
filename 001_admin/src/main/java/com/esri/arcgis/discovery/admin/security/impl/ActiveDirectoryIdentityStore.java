package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * The identity store kept in an Active Directory. It opens each directory connection in a thread of its
 * own, waiting at most the connection timeout, and keeps the roles (the groups a user is a member of)
 * that it has looked up in an {@link IdentityCache}.
 */
public class ActiveDirectoryIdentityStore {

    private static final String USER_FILTER = "(sAMAccountName={0})";
    private static final String MEMBER_OF = "memberOf";

    private final Hashtable<String, String> env;
    private final String userSearchBase;
    private final long connectTimeoutMillis;
    private final IdentityCache cache = new IdentityCache();
    private final ExecutorService connector = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ldap-connect");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param env the JNDI environment of the directory connection; an {@code ldaps:} provider URL, or the
     *            security protocol {@code ssl}, makes an SSL connection
     */
    public ActiveDirectoryIdentityStore(Hashtable<String, String> env, String userSearchBase,
            long connectTimeoutMillis) {
        this.env = env;
        this.userSearchBase = userSearchBase;
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    LdapContext openContext() throws AGSSecurityException {
        String url = env.get(Context.PROVIDER_URL);
        boolean ssl = "ssl".equals(env.get(Context.SECURITY_PROTOCOL))
                || (url != null && url.toLowerCase().startsWith("ldaps:"));
        Callable<LdapContext> opener = ssl ? new SslLdapContextCallable(this, env) : new LdapContextCallable(this, env);
        Future<LdapContext> future = connector.submit(opener);
        try {
            return future.get(connectTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new AGSSecurityException("No connection to " + url + " within " + connectTimeoutMillis + " ms");
        } catch (ExecutionException e) {
            throw new AGSSecurityException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AGSSecurityException(e);
        }
    }

    /** The names of the groups the user is a member of: from the cache, or looked up and then cached. */
    public List<String> getRolesForUser(String username) throws AGSSecurityException {
        List<String> cached = cache.getRolesForUser(username);
        if (cached != null)
            return cached;
        List<String> roles = new ArrayList<String>();
        LdapContext context = openContext();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[] { MEMBER_OF });
            NamingEnumeration<SearchResult> found = context.search(userSearchBase, USER_FILTER,
                    new Object[] { username }, controls);
            while (found.hasMore()) {
                Attribute groups = found.next().getAttributes().get(MEMBER_OF);
                for (int i = 0; groups != null && i < groups.size(); i++) {
                    LdapName group = new LdapName((String) groups.get(i));
                    roles.add(group.getRdn(group.size() - 1).getValue().toString());
                }
            }
        } catch (NamingException e) {
            throw new AGSSecurityException(e);
        } finally {
            try {
                context.close();
            } catch (NamingException e) {
                // the lookup is done
            }
        }
        cache.addRolesForUser(username, roles);
        return cache.getRolesForUser(username);
    }
}
