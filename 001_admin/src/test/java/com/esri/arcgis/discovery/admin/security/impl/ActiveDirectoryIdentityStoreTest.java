/*
 * Runs the Active Directory identity store against an in-memory UnboundID LDAP directory, started
 * once for the class with a plain listener and a TLS listener on loopback. start makes a
 * self-signed certificate with the JDK's keytool, serves it over TLS, and builds a client socket
 * factory that trusts only that certificate; TestTrust hands the factory to JNDI. env builds the
 * simple-bind environment that each test uses. One test checks role look-up, its caching and a TLS
 * connection. The other checks that a wrong password and a listener that never answers both fail
 * to connect.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.ldap.LdapContext;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ActiveDirectoryIdentityStoreTest {

    private static final String BASE = "dc=example,dc=com";
    private static final char[] PASS = "changeit".toCharArray();
    /**
     * Shared by all tests and shut down in stop; both listeners bind port 0, so tests ask the
     * server for the actual ports.
     */
    private static InMemoryDirectoryServer server;

    /** The client's socket factory (named in the JNDI environment): it trusts the test's own certificate. */
    public static class TestTrust {
        /**
         * Set once in start before any test runs. JNDI reaches it through getDefault, the static
         * method it calls on the class named as the socket factory.
         */
        static SocketFactory factory;

        public static SocketFactory getDefault() {
            return factory;
        }
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        String keyStore = dir.resolve("server.p12").toString();
        // keytool makes a 2-day RSA key pair whose certificate names the loopback address both as
        // CN and as an IP subject alternative name, so the client's host-name check on the TLS
        // connection can pass.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", new String(PASS))
                .inheritIO().start();
        // A non-zero exit means no key store exists, so the class stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            serverKeys.load(in, PASS);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty key store, which then holds only the server's
        // certificate as a trusted entry.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("server", serverKeys.getCertificate("server"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        // Only trust managers are given: the client presents no key of its own.
        clientContext.init(null, trust.getTrustManagers(), null);
        TestTrust.factory = clientContext.getSocketFactory();

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checks, so entries may carry attributes such as
        // sAMAccountName and memberOf.
        config.setSchema(null);
        // Extra bind credentials let env's principal bind without having an entry of its own in
        // the directory.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore, PASS, "PKCS12", "server"), null);
        // Port 0 on both listeners lets the system pick free ports, and getListenPort reads them
        // back by listener name.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, serverSsl.createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        // The test user holds two group memberships, and the test below expects the roles as each
        // group's cn value, in order.
        server.add("dn: cn=Alice," + BASE, "objectClass: person", "cn: Alice", "sAMAccountName: alice",
                "memberOf: cn=Publishers,ou=Groups," + BASE, "memberOf: cn=Viewers,ou=Groups," + BASE);
        server.startListening();
    }

    @AfterAll
    static void stop() {
        // true closes open client connections as well as the listeners.
        server.shutDown(true);
    }

    private static Hashtable<String, String> env(String url, String password) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Uses the JDK's own LDAP provider with a simple bind as cn=admin; only the URL and the
        // password vary between tests.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
        env.put(Context.SECURITY_CREDENTIALS, password);
        return env;
    }

    @Test
    @Timeout(60)
    void rolesAreLookedUpOverPlainOrTlsConnectionsAndCached() throws Exception {
        // The last argument bounds the connection wait; the silent-listener test below gives it
        // 300 and expects failure in under 5 s.
        ActiveDirectoryIdentityStore plain = new ActiveDirectoryIdentityStore(
                env("ldap://127.0.0.1:" + server.getListenPort("ldap"), "secret"), BASE, 5000);
        assertEquals(List.of("Publishers", "Viewers"), plain.getRolesForUser("alice"));
        // The memberships are removed after the first look-up, yet the upper-case name still
        // returns them. So the second answer comes from a cache whose key ignores case.
        server.modify("dn: cn=Alice," + BASE, "changetype: modify", "delete: memberOf");
        assertEquals(List.of("Publishers", "Viewers"), plain.getRolesForUser("ALICE"));

        Hashtable<String, String> tlsEnv = env("ldaps://127.0.0.1:" + server.getListenPort("ldaps"), "secret");
        // Points JNDI at TestTrust so the TLS handshake accepts the test certificate instead of
        // relying on the JDK's default trust store.
        tlsEnv.put("java.naming.ldap.factory.socket", TestTrust.class.getName());
        LdapContext tls = new ActiveDirectoryIdentityStore(tlsEnv, BASE, 5000).openContext();
        // Reading the base entry's dc value proves the TLS context is bound and usable.
        assertEquals("example", tls.getAttributes(BASE).get("dc").get());
        tls.close();
    }

    @Test
    @Timeout(60)
    void aRefusedOrSilentDirectoryFailsTheConnection() throws Exception {
        ActiveDirectoryIdentityStore wrongPassword = new ActiveDirectoryIdentityStore(
                env("ldap://127.0.0.1:" + server.getListenPort("ldap"), "wrong"), BASE, 5000);
        // The directory's refusal comes through as the cause of the store's own exception.
        assertTrue(assertThrows(AGSSecurityException.class, wrongPassword::openContext).getCause()
                instanceof AuthenticationException);
        // A server socket that is bound with a backlog of 1 but never accepts or answers, so no
        // LDAP reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ActiveDirectoryIdentityStore store = new ActiveDirectoryIdentityStore(
                    env("ldap://127.0.0.1:" + silent.getLocalPort(), "secret"), BASE, 300);
            long start = System.nanoTime();
            assertThrows(AGSSecurityException.class, store::openContext);
            // The bound is 5 seconds in nanoseconds; the 300 wait must end the attempt well before
            // that.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
    }
}
