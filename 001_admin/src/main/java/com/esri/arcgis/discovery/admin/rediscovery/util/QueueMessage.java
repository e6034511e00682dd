/*
 * Serializable message tied to a non-null fully qualified service name and carrying named
 * attributes. The public constants are the attribute names used as keys. Values are limited to
 * Serializable objects or null, so the whole message can be serialized.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String SERVICE_NAME = "ServiceName";
	public static final String SERVICE_TYPE = "ServiceType";
	public static final String FOLDER_NAME = "FolderName";
	public static final String JNDI_NAME = "JndiName";
	public static final String REQUEST_TARGET = "RequestTarget";
	public static final String JOB_ID = "JobID";	
	public static final String JOB_DIRECTORY = "JobDirectory";
	public static final String JOBS_DIRECTORY = "JobsDirectory";
	public static final String JOB_REGISTRY_DIRECTORY = "JobRegistryDirectory";
	public static final String NUM_OF_INSTANCES = "NumberOfInstances";
	public static final String REQ_CTX_URL= "RequestContextURL";
	public static final String REQ_USER= "RequestUser";
	public static final String REQ_USER_ROLES= "RequestUserRoles";
	public static final String REQ_PROPS = "requestProperties";
	
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private String fullServiceName = null;
	
	private static final String nonSerializableMessage = "".intern();
	
	public QueueMessage(final String fqsn)
	{
		// The service name is required; null is rejected before it is stored.
		Args.checkForNull(fqsn);
		fullServiceName = fqsn;
	}
	
	public String getFQSN()
	{
		return fullServiceName;
	}
	
	public Object getAttribute(final String name)
	{
		// Returns null both for a missing name and for a name stored with a null value.
		return attributes.get(name);
	}
	
	public void setAttribute(final String name, final Object object) throws Exception
	{
		// Only serializable values (or null) may be stored, since the message itself is serialized
		if (object != null && !(object instanceof Serializable))
			throw new Exception(nonSerializableMessage);
		
		// The map is a plain HashMap: storing a name again replaces its earlier value, and
		// concurrent writers are not synchronized.
		attributes.put(name, object);
	}	
}
