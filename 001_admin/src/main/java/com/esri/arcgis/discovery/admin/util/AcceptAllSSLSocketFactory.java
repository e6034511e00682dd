/*
 * Provides an SSLSocketFactory that hands every cipher-suite query and socket request to a
 * delegate built from its own SSLContext. The context is created per instance for the named
 * protocol. It is initialized with null key and trust managers, which makes it use the platform
 * defaults, plus a fresh SecureRandom. getDefault returns a new instance on each call rather than
 * a shared one.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AcceptAllSSLSocketFactory extends SSLSocketFactory {

    private javax.net.ssl.SSLSocketFactory delegate;
    private static final String protocol;

    static { 
        protocol = "";
    };

    /**
     * If the protocol is unknown or init fails, the exception is printed to standard error rather
     * than thrown, and delegate is left unset.
     */
    public AcceptAllSSLSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance(protocol);
            ctx.init(null, null, new java.security.SecureRandom());
            this.delegate = ctx.getSocketFactory();
        } catch(Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public static SocketFactory getDefault() {
        return new AcceptAllSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
    throws IOException, UnknownHostException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
