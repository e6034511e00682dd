package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * An object that a server context creates by class name (public no-arg constructor, then
 * {@link #init}). In a server-object process it is an RMI object and callers hold its stub.
 */
public interface UtilityObject extends Remote {

    void init(Map<String, String> properties) throws RemoteException, AGSException;

    Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, AGSException;

    void shutdown() throws AGSException, RemoteException;
}
