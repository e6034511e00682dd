package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells this machine's names and addresses from others.
 */
public class IPUtil {

    /**
     * Whether the host is this machine: localhost, this machine's host name, or an address that is a
     * loopback address or one of this machine's network interfaces; false when the host is unknown.
     */
    public static boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        try {
            InetAddress local = InetAddress.getLocalHost();
            if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase(local.getHostName())
                    || host.equalsIgnoreCase(local.getCanonicalHostName())) {
                return true;
            }
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** This machine's fully qualified host name, as name resolution gives it. */
    public static String getFQLocalHost() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the name is one this machine is known by: one of its names, or a name of one of its addresses. */
    public static boolean isValidNameForLocalHost(String name) throws IOException {
        if (name == null) {
            return false;
        }
        for (String own : getAllNamesForLocalHost()) {
            if (own.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return getAllIPsForLocalHost().contains(name);
    }

    /** The addresses of this machine's network interfaces, as text. */
    public static List<String> getAllIPsForLocalHost() throws IOException {
        List<String> ips = new ArrayList<String>();
        for (InetAddress address : interfaceAddresses()) {
            ips.add(address.getHostAddress());
        }
        return ips;
    }

    /** The names of this machine: its host name, its fully qualified name and the names of its addresses. */
    public static List<String> getAllNamesForLocalHost() throws IOException {
        List<String> names = new ArrayList<String>();
        InetAddress local = InetAddress.getLocalHost();
        names.add(local.getHostName());
        names.add(local.getCanonicalHostName());
        for (InetAddress address : interfaceAddresses()) {
            String name = address.getCanonicalHostName();
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    private static List<InetAddress> interfaceAddresses() throws IOException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            addresses.addAll(Collections.list(nif.getInetAddresses()));
        }
        return addresses;
    }

    /** Whether the host name has no domain part. */
    public static boolean isShortName(String host) {
        return host.indexOf('.') < 0;
    }

    /** Whether a server socket can be bound to the port on all of this machine's addresses now. */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** This machine's platform: the operating system's name and its architecture. */
    public static String getPlatformString() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }
}
