package com.esri.arcgis.discovery.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// Periodic task that checks the health of all registered server machines

public class ServerMachinesHealthCheck extends NodeAgentPeriodicTask implements NodeAgentPlugin {

    private static String ROLE = "role";
	private static final String SITE_SERVER = "site";
    private static final String SITEHOST = "SITEHOST";
    
	private static final String HEALTH_CHECK_URL_PROP = "HealthCheckURL";
	private static final String UNHEALTHY_THRESHOLD_PROP = "UnhealthyThreshold";
	private static final String PERIODIC_INTERVAL_PROP = "PeriodicInterval";
	
	private String healthCheckURLTemplate = "http:6080/arcgis/rest/info/healthcheck";
	private long unhealthyThreshold = 5;	// number of failed checks before unregistering
	private long periodicInterval = 1;

	/**
	 * Machine name to count of consecutive failed checks. The entry is dropped on success or on
	 * unregistration.
	 */
	private final Map<String, Integer> unavailableMachines = new HashMap<String, Integer>();
	
	private Logger logger = null;
    private String role = null;

	@Override
	public String getName() 
	{
		return "ServerMachinesHealthCheck";
	}
	
	@Override
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException 
	{
		logger = ctx.getLogger();
         
        // getUserData never returns null. If the role property is absent, role stays null and run
        // does nothing.
        Properties userData = getUserData();
        if(userData != null)
        {
        	role = userData.getProperty(ROLE);	
        }
 
		// get the health check URL template
		if (props.containsKey(HEALTH_CHECK_URL_PROP))
		{
			healthCheckURLTemplate = props.get(HEALTH_CHECK_URL_PROP);
		}
		// if the unhealty threshold specified, get it
		if (props.containsKey(UNHEALTHY_THRESHOLD_PROP))
		{
			// A non-numeric value throws NumberFormatException out of load.
			unhealthyThreshold = Long.parseLong(props.get(UNHEALTHY_THRESHOLD_PROP));
		}
		if (props.containsKey(PERIODIC_INTERVAL_PROP))
		{
			periodicInterval = Long.parseLong(props.get(PERIODIC_INTERVAL_PROP));
		}

        logger.log(Level.INFO, AgsStartupLogCode.EC2_HEALTHCHECK_INIT_SUCCEEDED);
	}
	
	@Override
	public void install() throws NodeAgentException
	{
	}
	
	@Override
	public void start() throws NodeAgentException
	{
	}
	
	@Override
	public void stop() throws NodeAgentException
	{
	}
	
	@Override
	public void uninstall() throws NodeAgentException
	{
	}
	
	@Override
	public boolean isPeriodicTask()
	{
		return true;
	}
	
	@Override
	public long getPeriodicInterval()
	{
		return this.periodicInterval;
	}
	
    public void run()
    {
    	try
    	{
    		// only the site server role runs the health check
    		if ((role != null) && (role.equalsIgnoreCase(SITE_SERVER)))
    		{
	    		SiteManager siteMgr = SiteManager.getInstance();
	    		// Site state is reloaded on every run before isSiteConfigured is checked.
	    		siteMgr.reinitialize();
	    		if (siteMgr.isSiteConfigured())
	    		{
		    		ServerMachineManager serverMachineManager = siteMgr.getServerMachineManager();
		    		ServerMachine[] machines = serverMachineManager.getAllServerMachines();
		    		for (ServerMachine machine : machines)
		    		{
		    			// The SITEHOST entry is never checked or unregistered.
		    			if (machine.getMachineName().equals(SITEHOST) == false)
		    			{
			    			// Only the template is lowercased; the machine name is put in after,
			    			// so it keeps its case.
			    			String healthCheckUrl = healthCheckURLTemplate.toLowerCase().replace("http:", "http://" + machine.getMachineName() + ":");
			    			
			    			try
			    			{
				    			// do the health check
			    				HttpUtil.getFromURL(healthCheckUrl, null, null, null);
			    				// Clearing the count means only consecutive failures add up.
			    				unavailableMachines.remove(machine.getMachineName());		// success
			    			}
			    			catch(Exception e)
			    			{
			    				// availability check failed
			    				
			    				// bump unavailableMachines count
			    				Integer failedHealthChecks = unavailableMachines.get(machine.getMachineName());	// get existing
			    				// With threshold 5, failures 1-4 are stored and the fifth
			    				// unregisters the machine and clears its count. A threshold of 0
			    				// or 1 unregisters on the first failure.
			    				if (failedHealthChecks != null)
			    					failedHealthChecks++;	// increment
			    				else
			    					failedHealthChecks = 1;	// first failed check
			    				
			    				// check the unhealth threshold
			    				if (failedHealthChecks >= unhealthyThreshold)
			    				{
			    					// unregister server machine
		                            logger.debug(String.format("Unregistering server machine %1$s.", machine.getMachineName()));
			    					// A failed unregistration keeps the machine's count, so the next failed
			    					// check tries again, and the run goes on to the other machines.
			    					try
			    					{
			    						serverMachineManager.unregisterServerMachine(machine.getMachineName());
			    					}
			    					catch(AdminException ue)
			    					{
			    						logger.debug(ue.getLocalizedMessage());
			    						continue;
			    					}
				    				unavailableMachines.remove(machine.getMachineName());		// remove count for this machine
			    		            logger.log(Level.INFO, AgsStartupLogCode.EC2_UNGERISTERMACHINE_SUCCEEDED, machine.getMachineName());
			    				}
			    				else
			    				{
			    					// bump up unhealthy count
			    					unavailableMachines.put(machine.getMachineName(), failedHealthChecks);
			    				}
			    			}
		    			}
		    		}
	    		}
	    		else
	    		{
	            	logger.debug("Site is not configured.");
	    		}
    		}
    	}
    	catch(AdminException ex)
    	{
        	// Only AdminException is caught. Other exceptions leave run.
        	logger.debug("ServerMachinesHealthCheck::run() failed.");
            logger.debug(ex.getLocalizedMessage());
    		// just report and carry on
    	}
    }

    private Properties getUserData()
    {
    	Properties userDataProps = new Properties();
        // get the xml userData
        try (InputStream userDataStream = EC2InstanceMetadata.getUserData())
        {
        	if (userDataStream != null)
        		userDataProps.loadFromXML(userDataStream);
        	else
        		logger.debug("User Data is not specified.");
        }
        catch(Exception e)
        {
        	logger.debug("Failed to get User Data. " + e.getLocalizedMessage());
        }
        
        return userDataProps;
    }
}
