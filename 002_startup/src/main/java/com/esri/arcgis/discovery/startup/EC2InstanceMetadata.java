/*
 * Fetches values about the running EC2 instance over HTTP. Each public getter appends one metadata
 * key to the metadata path and reads the body as a string through getData, while getUserData
 * returns the raw user-data stream. The base URL is fixed when the class loads, from a system
 * property or its default. Each call opens its own HttpClient; getData always shuts it down,
 * whereas getUserData leaves it open on success so the caller can read the stream.
 */
package com.esri.arcgis.discovery.startup;

import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EC2InstanceMetadata
{
	/** The system property that names the metadata endpoint's base URL; the fixed address is the default. */
	public final static String BASE_URL_PROPERTY = "discovery.instanceMetadataURL";
	/**
	 * Read once during class initialization, so setting the property after this class is first
	 * used changes nothing.
	 */
	private final static String BASE_URL = System.getProperty(BASE_URL_PROPERTY, "http://169.254.169.254");
	private final static String METADATA_URL = BASE_URL + "/latest/meta-data/";
	private final static String USERDATA_URL = BASE_URL + "/latest/user-data";
	
    public static String getAmiId() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL + "ami-id");
    }

    public static String getInstanceId() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "instance-id");
    }

    public static String getInstanceType() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "instance-type");
    }

    public static String getLocalHostname() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "local-hostname");
    }

    public static String getLocalIPv4() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "local-ipv4");
    }

    public static String getPublicHostname() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "public-hostname");
    }

    public static String getPublicIPv4() throws IllegalStateException, Exception
    {
    	return getData(METADATA_URL +  "public-ipv4");
    }
    
    public static InputStream getUserData()
    {
    	Logger logger = Logger.getLogger("com.esri.arcgis.discovery.startup.EC2StartupObserver");
		try 
		{
			logger.info("getting: " + USERDATA_URL);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(USERDATA_URL);
			HttpResponse response = httpClient.execute(request);
			// Only 404 means no user data; any other status, including server errors, returns that
			// response's body as if it were user data.
			if (response.getStatusLine().getStatusCode() == 404)
			{
				logger.info("404 response");
				httpClient.getConnectionManager().shutdown();
				return null;
			}
			else
			{
				logger.info("responding");
				// The client stays open because the stream reads from its connection; the caller
				// must close the stream, as ServerMachinesHealthCheck does with
				// try-with-resources.
				return response.getEntity().getContent();
			}
		}
		catch (Exception ex) 
		{
			logger.info("Exception: " + ex.getMessage());
			return null;
		}
    }
    
    /**
     * A 404 (the instance has no such value) maps to null, as in getUserData; any other status
     * returns its body, and exceptions reach the caller, unlike getUserData.
     */
    private static String getData(String url) throws IllegalStateException, Exception
    {
    	Logger logger = Logger.getLogger("com.esri.arcgis.discovery.startup.EC2StartupObserver");
		logger.info("getting data at url: " + url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 404)
				return null;
			return StreamUtil.readStringFromStream(response.getEntity().getContent());
		}
		finally
		{
			// Runs after the body has been read into a string, and also on the 404 and exception
			// paths.
			httpClient.getConnectionManager().shutdown();
		}
    }

}
