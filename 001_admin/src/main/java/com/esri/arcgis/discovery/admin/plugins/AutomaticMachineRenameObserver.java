package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

public class AutomaticMachineRenameObserver implements NodeAgentObserver {
	
	private boolean renamed = false;
	
	private String previousMachineName = null;
	
	private Logger logger;

	private static final String[] messages;

	static {
		// messages are stored encoded; each character is XOR-ed with a repeating key
		String[] encoded = {"", "", "", "", ""};
		int[] key = {105, 48, 29, 15, 68};
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index], key);
		}
	}

	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
		logger = context.getLogger();
	}

	@Override
	public void install() throws NodeAgentException {
	}

	/**
	 * If the stored machine name no longer matches the local host name, deletes the local machine
	 * config and renames the server machine in the site to the local host name.
	 */
	@Override
	public boolean beforeStart() throws NodeAgentException {
		try {
			if (isMachineNameMismatched()) {
				previousMachineName = getServerMachineConfig().getMachineName();
				
				StartupLogger.sysout(messages[2] + previousMachineName + messages[4] + IPUtil.getFQLocalHost());
				deleteMachineConfig();
				getServerMachineManager().renameServerMachine(previousMachineName, IPUtil.getFQLocalHost());
				renamed = true;
				StartupLogger.sysout(messages[0] + previousMachineName + messages[1] + IPUtil.getFQLocalHost());
			}
		} catch (Exception e) {
			StartupLogger.error(messages[3], e);
			if (!NodeAgentContext.isRunningOnAWS()) {
				throw new NodeAgentException(e);
			}
		}

		return true;
	}

	@Override
	public void afterStart() throws NodeAgentException {
		if (renamed) {
			try {
				logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_NAME_CHANGED.params(previousMachineName, IPUtil.getFQLocalHost()));
			} catch (Exception e) {
				// logging failures are ignored
			}
		}
	}

	@Override
	public void beforeStop() throws NodeAgentException {
	}

	@Override
	public void afterStop() throws NodeAgentException {
	}

	@Override
	public void beforeUninstall() throws NodeAgentException {
	}

	@Override
	public void afterUninstall() throws NodeAgentException {
	}

	@Override
	public void upgrade() throws NodeAgentException {
	}

	/**
	 * Checks whether the stored machine name belongs to a machine of the site but is not a valid
	 * name for the local host.
	 */
	private boolean hasInvalidMachineName() throws Exception {
		boolean invalid = false;
		if (this.isConfigStoreConnected()) {
			ServerMachineConfig config = this.getServerMachineConfig();
			if (config != null) {
				String machineName = config.getMachineName();
				ServerMachine machine = null;
				try {
					machine = getServerMachine(machineName);
					if (machine != null) {
						return !IPUtil.isValidNameForLocalHost(machineName);
					} else {
						//if machine is not part of the site
						return false; 
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return invalid;
	}

	/**
	 * Checks whether the stored machine name belongs to a machine of the site and differs from the
	 * fully qualified name of the local host.
	 */
	private boolean isMachineNameMismatched() throws Exception {
		boolean isMismatched = false;
		
		if (this.isConfigStoreConnected()) {
			ServerMachineConfig config = this.getServerMachineConfig();
			if (config != null) {
				String machineName = config.getMachineName();
				String name = IPUtil.getFQLocalHost();
			
				ServerMachine machine = null;
				try {
					machine = getServerMachine(machineName);
					if (machine != null) {
						if (name.equalsIgnoreCase(machineName)) {
							return false; //means names are matching
						} else {
							return true; //names are not matching, we should do the renaming
						}
					} else {
						//if machine is not part of the site
						return false;
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return isMismatched;
	}
		
	// ----------- HELPER METHODS THAT MIGHT BE OVERRIDDEN ----------------------------
	
	protected ServerMachineManager getServerMachineManager() throws AdminException {
		return SiteManager.getInstance().getServerMachineManager();
	}
	
	protected void deleteMachineConfig() throws Exception {
		ServerMachineConfigurator.deleteMachineConfig();
	}
	
	protected List<String> getAllIPsForLocalHost() throws Exception {
		return IPUtil.getAllIPsForLocalHost();
	}
	
	protected List<String> getAllNamesForLocalHost() throws Exception {
		return IPUtil.getAllNamesForLocalHost();
	}
	
	protected ServerMachine getServerMachine(String name) throws Exception {
		return ConfigStoreFactory.getConfigStore().getServerMachine(name);
	}
	
	protected ServerMachineConfig getServerMachineConfig() throws AdminException {
		return ServerMachineConfigurator.getServerMachineConfig();
	}
	
	protected boolean isConfigStoreConnected() {
		return ConfigStoreFactory.isConnected();
	}

}
