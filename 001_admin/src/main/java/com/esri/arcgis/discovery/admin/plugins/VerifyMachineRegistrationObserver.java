package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMessages;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

/**
 * This class adds validations during Node Agent service start up to verify
 * this machine is registered with the site. The observer retries up to 5 times
 * to collect site and machine information, if it's not available it will force
 * unregister from the site.
 *
 */
public class VerifyMachineRegistrationObserver implements NodeAgentObserver {
	/**
	 * Logger for this observer
	 */
	private Logger logger;
	private boolean disconnectedFromSite = false;
	
	/**
	 * Gets the name of this plugin
	 * 
	 * @return the name
	 */
	public String getName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Loads this plug-in with supplied properties and context
	 * 
	 * @param props
	 *            the properties
	 * @param ctx
	 *            the context
	 */
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		logger = ctx.getLogger();
	}

	/**
	 * Executer after Node Agent service is installed. Do nothing here.
	 */
	public void  install() throws NodeAgentException {
	}

	/**
	 * Executed before Node Agent service is started
	 * 
	 * @return true (to start), false (to cancel service start)
	 */
	public boolean beforeStart() throws NodeAgentException {
		try {
			if (verifyMachineRegistration()) {
				disconnectedFromSite = true;
				logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER,
						   NodeAgentMessages.VMRO_DISCONNECTING_FROM_SITE.message());
				SiteManager.getInstance().disconnectFromSite();
			}
		} catch (Exception ex) {
                    if(!NodeAgentContext.isRunningOnAWS()){
			StartupLogger.error(messages[0], ex);
			throw new NodeAgentException(ex);
                    }
		}
		return true;
	}

	/**
	 * Executed after Node Agent service is started
	 */  
	public void afterStart() throws NodeAgentException {
		if (disconnectedFromSite) {
			logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_DISCONNECTED.params(getLocalMachineName()));
		}
	}

	/**
	 * Executer before Node Agent service is stopped. Do nothing here.
	 */         
	public void beforeStop() throws NodeAgentException {
	}

	/**
	 * Executer after Node Agent service is stopped. Do nothing here.
	 */ 
	public void afterStop() throws NodeAgentException {
	}

	/**
	 * Executer before Node Agent service is uninstalled. Do nothing here.
	 */ 
	public void beforeUninstall() throws NodeAgentException {
	}

	/**
	 * Executer after Node Agent service is uninstalled. Do nothing here.
	 */ 
	public void afterUninstall() throws NodeAgentException {
	}
	
	/**
	 * Executer during Node Agent upgrade
	 */ 
	public void upgrade() throws NodeAgentException {
	}
	
	/**
	 * Try to return FQ name of this machine. If this fails then return default
	 * message.
	 * 
	 * @return either FQ name of this machine or a default message
	 */
	private String getLocalMachineName() {
		String machineName = null;
		try {
			ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
			if (machineConfig == null)
				throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG);
			machineName = machineConfig.getMachineName();
		} catch (AdminException ex) {
			// This means we don't have machine name in config store, get it using Java API's
			try {
				machineName = AGSIPUtil.getFQLocalHost();
			} catch (Exception ex1) {
				machineName = messages[1];
			}
		}
		return machineName;
	}
	
	/**
	 * Verify if this machine is registered with site
	 * 
	 * @return false if this machine is registered without issue
	 * 	       true if the machine could not be verified after the retries
	 * @throws Exception
	 *             thrown if any exception while verifying the machine information
	 */
	private boolean verifyMachineRegistration() throws Exception {
		boolean retried = false;
		int count = 0;
		do {
			if (ConfigStoreFactory.isConnected()) {
				ConfigStore store = ConfigStoreFactory.getConfigStore();
				ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
				if (machineConfig == null) {
					logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING.message());
					retried = true;
					Thread.sleep(5000);
					continue;
				}
				if (store.getServerMachine(machineConfig.getMachineName()) == null) {
					logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING.getMessage(machineConfig.getMachineName()));
					retried = true;
					Thread.sleep(5000);
					continue;
				}
				logger.log(Level.INFO, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, NodeAgentMessages.VMRO_VERIFIED_MACHINE_INFO.getMessage(machineConfig.getMachineName()));
				return false;
			}
		} while (++count <= 5);
		if (retried) // Even after retries if not register then let admin know
			logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, NodeAgentMessages.VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES.message());
		return retried;
	}

	/**
	 * Strings are stored XOR-encoded and decoded when the class is loaded.
	 */
	private static String decode(String encoded, int... key) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Messages for this class
	 */
	private static final String[] messages = new String[] {
		/*[0]*/decode("", 103, 106, 24, 27, 81),
		/*[1]*/decode("", 103, 106, 24, 27, 81),
	};
}
