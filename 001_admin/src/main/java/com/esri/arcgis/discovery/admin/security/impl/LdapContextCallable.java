/*
 * Wraps creation of an LDAP context from a given environment as a Callable so the connection
 * attempt can be submitted as a task.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class LdapContextCallable implements Callable<LdapContext> {
    final Hashtable env;
    final ActiveDirectoryIdentityStore store;

    LdapContextCallable(ActiveDirectoryIdentityStore store, Hashtable env) {
        this.store = store;
        this.env = env;
    }

    @Override
    public LdapContext call() throws Exception {
        // Each call opens a new context; connection or authentication failures surface as the
        // thrown exception.
        return new InitialLdapContext(env, null);
    }
}
