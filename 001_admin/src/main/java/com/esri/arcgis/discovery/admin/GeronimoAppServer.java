/*
 * Implements the AppServer operations without hosting anything. Queries answer with empty sets,
 * maps or properties, an empty archive, false or -1, and most commands return without doing
 * anything. Starting a server, deploying a service, reading service statistics and handling
 * requests all throw UnsupportedOperationException. Callers therefore see an idle back-end instead
 * of an error, except through the operations that throw.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the app server back-end hosted in a Geronimo application server, a host program that
 * is not rebuilt here. It hosts nothing: it needs no ports, configures and secures nothing, looks up
 * and archives nothing, and refuses to deploy or run services. The app server the code chooses is the
 * actor-based one, which hands its calls on to this back-end only where their failure is logged.
 */
public class GeronimoAppServer extends AppServer {

    @Override
    public Set<String> getAllPortNames() {
        // With no port names, callers have nothing to reserve or check.
        return Collections.emptySet();
    }

    @Override
    public Map<String, Integer> assignPorts(Map<String, Integer> proposedPorts, int serverStartingPort,
            int serviceInstanceIncrement) {
        // The proposed ports, the starting port and the increment are all ignored; the empty map
        // assigns no port.
        return Collections.emptyMap();
    }

    @Override
    public void configure(ServerMachineConfig servermachineconfig, String user, String password) {
    }

    @Override
    public void setupSecurity(String username, String password) {
    }

    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> serversToLookupEJBOn) {
        // A new empty Properties on each call, so one caller filling it does not affect another.
        return new Properties();
    }

    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] servermachineconfig, String oldMachineName,
            String newMachineName) {
    }

    @Override
    public void delete(String clusterName, String machineName) {
    }

    @Override
    public void start(String clusterName, String machineName, long timeout) {
        // Unlike stop and delete, starting throws, so no caller can believe the server came up.
        throw unsupported();
    }

    @Override
    public void stop(String clusterName, String machineName, long timeout) {
    }

    @Override
    public boolean isStarted(String clusterName, String machineName) {
        // Always false, in keeping with start refusing to run anything.
        return false;
    }

    @Override
    public boolean isStartedOnMachine(String clusterName, String fromMachine, ServerMachineConfig serverMachine) {
        return false;
    }

    @Override
    public byte[] createServiceArchive(String clusterName, Service service) {
        // A zero-length array rather than null, so callers that read its length or stream it keep
        // working.
        return new byte[0];
    }

    @Override
    public void deployService(String clusterName, String instance, String moduleName, InputStream inputStream,
            boolean isPrivateModule) {
        // Throws before touching the stream; it stays unread and open for the caller.
        throw unsupported();
    }

    @Override
    public void undeployService(String clusterName, String instance, String serviceFullName) {
    }

    @Override
    public int isServiceStarted(String clusterName, String instance, String machineName, String serviceFullName,
            String typeName) {
        // Returns -1 for any service, machine or type, without looking anything up.
        return -1;
    }

    @Override
    public int isServiceStartedOnMachine(String clusterName, String instance, String machineName,
            String serviceFullName, String typeName, ServerMachineConfig serverMachine) {
        return -1;
    }

    @Override
    public ServiceStatInfo getServiceStats(String clusterName, String instance, String machineName,
            String serviceFullName, String typeName) {
        // With no instance pools to measure, this throws rather than returning an empty
        // ServiceStatInfo.
        throw unsupported();
    }

    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String clusterName, String instance, String machineName,
            String serviceFullName, String typeName, ServerMachineConfig machine) {
        throw unsupported();
    }

    @Override
    public void cleanAllServices(String clusterName, String cleanOnMachineName) {
    }

    @Override
    public Response handleRequest(String clusterName, String machineName, String destServiceName, Request request) {
        // Refuses by throwing, not by returning a Response that carries the exception, so the
        // failure reaches the caller directly.
        throw unsupported();
    }

    @Override
    public Response handleRequestNoWait(String clusterName, String machineName, String destServiceName,
            Request request) {
        throw unsupported();
    }

    @Override
    public Response handleCatalogRequest(Request catalogRequest) {
        throw unsupported();
    }

    @Override
    public void initializeAllServices() {
    }

    private static UnsupportedOperationException unsupported() {
        // A new exception on each call, so its stack trace points at the method that refused; its
        // message is only this class's simple name.
        return new UnsupportedOperationException(GeronimoAppServer.class.getSimpleName());
    }
}
