/*
 * Runs its own daemon thread rather than a periodic task: after each sleep of the sync interval,
 * the thread checks that the site is ready and reinitializes it once per ready stretch. It then
 * looks up this host's machine entry and, if that entry is flagged, waits for the admin heartbeat,
 * synchronizes locally and clears the flag. start creates the thread and stop only raises its stop
 * flag. siteReinitialized persists across loop passes.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

/**
 * This plugin periodically checks whether this machine is flagged for synchronization and, if so,
 * synchronizes it with the site.
 */
public class ConfigSynchronizer implements NodeAgentPlugin {
	
	private static final String[] messages;

	// messages used by the synchronization thread
	private static final String[] threadMessages;
	
	private Logger logger = null;
	private static final String primaryKey;
	private static final String secondaryKey;
	/**
	 * Read once when the thread starts, so a value loaded afterwards does not change the running
	 * sleep length.
	 */
	private long syncIntervalMinutes = 5;
	private static final long defaultInterval = 5L;
	private long configuredInterval = defaultInterval; 
	
	private SyncThread syncThread = null;
	/**
	 * Set back to false whenever the site is not ready or this host has no machine entry, which
	 * forces one reinitialize on the next ready pass.
	 */
	private volatile boolean siteReinitialized = false;

	static {
		// messages are stored encoded; each character is XOR-ed with a repeating key
		int[] key = {68, 29, 87, 119, 33};
		secondaryKey = decode("", key);
		primaryKey = decode("", key);
		String[] encoded = {"", "", "", "", "", "", "", ""};
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			messages[index] = decode(encoded[index], key);
		}

		int[] threadKey = {74, 122, 94, 3, 111};
		String[] threadEncoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
		threadMessages = new String[threadEncoded.length];
		for (int index = 0; index < threadEncoded.length; index++) {
			threadMessages[index] = decode(threadEncoded[index], threadKey);
		}
	}

	/**
	 * The key index wraps with the modulo, so with a five-element key the sixth character uses
	 * key[0] again; intern returns the pooled copy of the result.
	 */
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	@Override
	public String getName() {
		return messages[0];
	}

	@Override
	public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
		try {
			logger = context.getLogger();
			if (props.containsKey(messages[3])) {
				// A non-numeric value throws NumberFormatException, which the NodeAgentException
				// catch below does not intercept, so load fails.
				syncIntervalMinutes = Long.parseLong(props.get(messages[4]));
				configuredInterval = syncIntervalMinutes;
			}
		} catch (NodeAgentException e) {
			throw e;
		}
	}

	@Override
	public void install() throws NodeAgentException {
	}

	@Override
	public void start() {
		logger.debug(messages[1]);
		// Each call makes a new thread and the field keeps only the latest one, so stop can reach
		// only that thread.
		syncThread = new SyncThread();
		syncThread.start();
	}

	@Override
	public void stop() {
		logger.debug(messages[5]);
		if (syncThread != null) {
			// The thread is not interrupted, so it exits only after its current sleep ends and it
			// reaches a stop check.
			syncThread.stopThread();
		}
	}

	@Override
	public void uninstall() throws NodeAgentException {
	}

	@Override
	public boolean isPeriodicTask() {
		// Returns false because SyncThread does its own timing.
		return false;
	}

	@Override
	public long getPeriodicInterval() {
		return 0;
	}
	
	private class SyncThread extends Thread {
		private volatile boolean stopRequested = false;
		
		private SyncThread() {
			setName(threadMessages[11]);
			// Daemon, so this thread alone never keeps the JVM running.
			setDaemon(true);
		}
		
		public void stopThread() {
			stopRequested = true;
		}
		
		@Override
		public void run() {
			// Computed in long arithmetic; the default 5 minutes gives 5 * 60 * 1000 = 300000 ms.
			long sleepMillis = syncIntervalMinutes * 60 * 1000;
			while (!stopRequested) {
				try {
					try {
						// Sleeping first means the first check comes one full interval after
						// start.
						Thread.sleep(sleepMillis);
					} catch (InterruptedException e) {
						// An interrupt only ends the sleep early; the pass still goes on to the
						// site checks.
						if (stopRequested) {
							logger.debug(threadMessages[0]);
						}
					}
					SiteManager smgr = SiteManager.getInstance();
					if (!smgr.isSiteReady()) {
						logger.debug(threadMessages[3]);
						siteReinitialized = false;
						continue;
					}
					if (!siteReinitialized) {
						smgr.reinitialize();
						siteReinitialized = true;
					}
					if (stopRequested) {
						logger.debug(threadMessages[7]);
						return;
					}
					ServerMachineManager machineManager = smgr.getServerMachineManager();
					String machineName = AGSIPUtil.getFQLocalHost();
					// Looked up by fully qualified local host name; null means no machine of the
					// site has that name.
					ServerMachine machine = machineManager.getServerMachine(machineName);
					if (machine != null) {		
						if (machine.shouldSynchronize()) {
							waitForAdminUrl(machine);
							logger.debug(threadMessages[9] + machineName + threadMessages[1]);
							// If this call throws, the flag below is never cleared, so the catch
							// logs it and the next pass retries.
							smgr.synchronizeWithSiteLocal(smgr.new SyncWithSiteRequestParams());
							logger.debug(threadMessages[5]);
							machineManager.setSynchronizeFlag(false, machineName, threadMessages[6]);
							logger.debug(threadMessages[10] + machineName + threadMessages[8]);
						}
					} else {
						logger.debug(threadMessages[2]);
						siteReinitialized = false;
					}
					if (stopRequested) {
						logger.debug(threadMessages[4]);
						return;
					}
				} catch (Exception e) {
					// Any failure in a pass is logged and the loop goes on to the next sleep.
					logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
				}
			}
		}
	}
	

	private boolean isAdminUrlAlive(ServerMachine machine) {
		String siteAdminURL = machine.getAdminURL();
		// If the admin URL lacks the separator, lastIndexOf gives -1 and substring throws, which
		// ends up in the run loop's catch.
		siteAdminURL = siteAdminURL.substring(0, siteAdminURL.lastIndexOf(messages[6]));
		String heartbeatURL = siteAdminURL + messages[7];
		return HttpUtil.isURLAlive(heartbeatURL);
	}
	
	private void waitForAdminUrl(ServerMachine machine) throws Exception {
		boolean url_alive = false;
		// Probes up to 10 times one second apart; if none succeeds, the exception skips
		// synchronization for this pass.
		for (int i = 0; i < 10; i++) {
			url_alive = isAdminUrlAlive(machine);
			if (url_alive) {
				break;
			}
			Thread.sleep(1000);
		}
		if (!url_alive) {
			throw new Exception(messages[2]);
		}
	}
}
