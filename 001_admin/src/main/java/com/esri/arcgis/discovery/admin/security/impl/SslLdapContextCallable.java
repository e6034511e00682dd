/*
 * Wraps creation of an LDAP context from an SSL environment as a Callable so the secured
 * connection attempt can be submitted as a task.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

class SslLdapContextCallable implements Callable<LdapContext> {
    final Hashtable sslEnv;
    final ActiveDirectoryIdentityStore store;

    SslLdapContextCallable(ActiveDirectoryIdentityStore store, Hashtable sslEnv) {
        this.store = store;
        this.sslEnv = sslEnv;
    }

    @Override
    public LdapContext call() throws Exception {
        // Each call opens a new context; connection or handshake failures surface as the thrown
        // exception.
        return new InitialLdapContext(sslEnv, null);
    }
}
