/*
 * Starts server contexts and tracks them in one static registry. createContext gives each context
 * a unique ID and builds it in one of two ways. An in-process context gets no process and no host.
 * Any other type gets a child JVM whose RMI stub is looked up. The context is then recorded in the
 * registry. Ending a context calls forget, so the registry holds a context only until it is
 * released or terminated. terminateContext and getContexts read the same map.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.stubs.serverobject.ServerObjectHost;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes server contexts. An isolated context (high or low) runs a server-object process of its own:
 * a child JVM on this JVM's class path (plus the entries given) running {@link ServerObjectHost},
 * reached over RMI on 127.0.0.1. Each context lives until it is released or terminated.
 */
public class ServerContextFactory {

    /**
     * A concurrent map because contexts are added, removed and listed from separate calls that
     * share no lock.
     */
    private static final Map<String, ServerContext> contexts = new ConcurrentHashMap<String, ServerContext>();
    private static final AtomicLong created = new AtomicLong();

    public static ServerContext createContext(ServerContextType type, int maxInstances, EsriProductCode productCode,
            String name, List<String> classPath) throws AGSException {
        // Example: two calls named "maps" give "maps#1" and "maps#2". The child receives this ID
        // as its argument, and the factory looks the host up under it.
        String contextID = name + "#" + created.incrementAndGet();
        // HIGH_ISOLATION and LOW_ISOLATION both take the process path; nothing here treats them
        // differently.
        ServerContext context = type == ServerContextType.INPROC ? new ServerContext(contextID, maxInstances, null, null)
                : start(contextID, maxInstances, classPath);
        // The entry is added only after start succeeds, so a failed start leaves nothing
        // registered.
        contexts.put(contextID, context);
        return context;
    }

    public static void terminateContext(String contextID) throws AGSException {
        ServerContext context = contexts.get(contextID);
        // An unknown ID, or one already ended and forgotten, throws here.
        if (context == null)
            throw new AGSException("No context " + contextID);
        context.terminate();
    }

    /** The contexts made and not yet ended. */
    public static List<ServerContext> getContexts() {
        // A snapshot copy, so callers can end contexts while iterating without touching the live
        // map.
        return new ArrayList<ServerContext>(contexts.values());
    }

    static void forget(String contextID) {
        contexts.remove(contextID);
    }

    private static ServerContext start(String contextID, int maxInstances, List<String> classPath) throws AGSException {
        // The child inherits this JVM's class path with the extra entries appended. For example,
        // ["a.jar"] on Unix yields "<current path>:a.jar".
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (classPath != null)
            for (String entry : classPath)
                path.append(File.pathSeparator).append(entry);
        List<String> command = new ArrayList<String>();
        // Runs the same Java runtime as this JVM.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(path.toString());
        String home = System.getProperty(PathFinder.HOME_PROPERTY);
        // Passes the home property on only when it is set here.
        if (home != null)
            command.add("-D" + PathFinder.HOME_PROPERTY + "=" + home);
        command.add(ServerObjectHost.class.getName());
        command.add(contextID);
        Process process = null;
        try {
            // The child's error output goes to this process's error output. Its standard output is
            // piped so that its first line can be read.
            process = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
            // the host's first line is the port of its registry
            String port = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            if (port == null)
                throw new IOException("The server-object process ended before it was ready");
            // A first line that is not a number after trimming raises NumberFormatException, which
            // is handled below like any other start failure.
            Object host = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(port.trim())).lookup(contextID);
            return new ServerContext(contextID, maxInstances, process, (ServerObjectHost.Objects) host);
        } catch (IOException | NotBoundException | NumberFormatException e) {
            // The child is killed on any failure, so a half-started process is not left running.
            if (process != null)
                process.destroyForcibly();
            throw new AGSException("Cannot start or reach the server-object process of context " + contextID, e);
        }
    }
}
