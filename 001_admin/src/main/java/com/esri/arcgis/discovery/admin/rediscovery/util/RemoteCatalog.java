/*
 * Exposes a Catalog as an RMI UtilityObject by delegating init, ID lookup, shutdown and request
 * handling to it. The UnicastRemoteObject constructor exports the object when it is created. init
 * gives the catalog a random UUID as its identity; the properties map is not read.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;

public class RemoteCatalog extends UnicastRemoteObject implements UtilityObject
{
	private static final long serialVersionUID = 1L;
	
	private Catalog catalog = new Catalog();
	
	public RemoteCatalog() 
		throws RemoteException
	{
		
	}

	public void init(Map<String, String> properties) 
		throws RemoteException, AGSException 
	{
		try
		{
			catalog.init(UUID.randomUUID().toString());
		}
		catch (Exception e)
		{
			throw new AGSException(e);
		}
	}

	public String getID() 
		throws AGSException, RemoteException 
	{		
		return catalog.getCatalogID();
	}

	@Override
	public void shutdown() 
		throws AGSException, RemoteException
	{
		catalog.cleanup();
	}

	@Override
	public Response handleRequest(Request request)
		throws RemoteException, AGSUsageTimeoutException, AGSException 
	{
		try
		{
			return catalog.handleRequest(request);
		}		
		catch (AGSUsageTimeoutException e)
		{			
			// Rethrown unchanged so callers can tell a usage timeout apart from other failures.
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception is wrapped in an AGSException, so callers see only the declared
			// exception types.
			throw new AGSException(e);
		}
	}
}
