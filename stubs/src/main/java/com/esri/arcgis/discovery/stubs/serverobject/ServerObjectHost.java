/*
 * Stand-in for the server-object process host: the runtime behind ServerContextFactory, which this
 * repository does not hold.
 */
package com.esri.arcgis.discovery.stubs.serverobject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

/**
 * A server-object process: {@code java ServerObjectHost <name>} binds its object maker under the name in an RMI
 * registry on a free 127.0.0.1 port, prints that port as its first line, creates objects by class name
 * on request, and ends when its standard input ends (closed by the parent, or the parent died).
 */
public class ServerObjectHost {

    /** What the host offers over RMI. */
    public interface Objects extends Remote {

        /** Creates the class (no-arg constructor), calls its init(Map) and returns it as an RMI object. */
        Remote create(String className, Map<String, String> properties) throws Exception;
    }

    private static final class Creator implements Objects {

        @Override
        public Remote create(String className, Map<String, String> properties) throws Exception {
            Object object = Class.forName(className).getDeclaredConstructor().newInstance();
            try {
                object.getClass().getMethod("init", Map.class).invoke(object, properties);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            try {
                return RemoteObject.toStub((Remote) object);
            } catch (NoSuchObjectException notExported) {
                return UnicastRemoteObject.exportObject((Remote) object, 0);
            }
        }
    }

    private static Creator creator;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        final int[] port = new int[1];
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int p) throws IOException {
                ServerSocket socket = new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
                port[0] = socket.getLocalPort();
                return socket;
            }
        };
        Registry registry = LocateRegistry.createRegistry(0, null, loopback);
        int registryPort = port[0];
        creator = new Creator();
        registry.bind(args[0], UnicastRemoteObject.exportObject(creator, 0));
        System.out.println(registryPort);
        System.out.flush();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }
}
