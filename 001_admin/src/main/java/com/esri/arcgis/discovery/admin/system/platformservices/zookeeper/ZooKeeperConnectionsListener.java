/*
 * Keeps a curator client for each peer of a ZooKeeper ensemble and keeps those peers, and the
 * ensemble membership, in step with the site's server machines. startMonitoring connects to peers,
 * syncs the tracked entries with the local server's configuration, arms a configuration watch,
 * mirrors the platform service state into a node watched by a NodeCache, and starts a thread that
 * runs reconcileMachines every minute. Connection listeners on each peer client mark entries
 * ready, record their ensemble ids and, on a lost session, remove unreachable peers from the
 * ensemble. The entries map, guarded by its own monitor, and the stopped flag are shared by every
 * path; once stopMonitoring sets the flag, checkNotStopped makes further work throw.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnectionsListener
{
	/**
	 * Many messages below are only built when the level is DEBUG, where the full entry list is
	 * dumped.
	 */
	private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * Every curator client this class opens, short-lived or per peer, comes from this factory.
	 */
	private CuratorClientFactory clientFactory = ZooKeeper.cfcFactory;

	/**
	 * Interrupted and cleared by stopMonitoring; the thread itself exits only once it sees the
	 * stopped flag or a failing pass under abortFlag.
	 */
	private Thread monitorThread;

	private final ZooKeeperConfig config;

	/**
	 * Retry policy for the long-lived peer clients; startMonitoring sets it before connectToPeers,
	 * because getOrCreateEntry passes it to newClient.
	 */
	private RetryNTimes retryPolicy;

	/**
	 * A tracked peer machine and its curator client.
	 */
	private class MachineEntry
	{
		/**
		 * Long-lived client to this peer, closed by closeEntry when the entry is dropped.
		 */
		CuratorFramework framework;

		String machineName;
		/**
		 * Ensemble id of the peer; stays null until a configuration listing this machine name has
		 * been read.
		 */
		String machineId;
		/**
		 * Set true on connect or a successful reachability check, false when the peer is
		 * unreachable or clearReadyFlags runs.
		 */
		boolean ready = false;

		MachineEntry(String machineName, CuratorFramework framework)
		{
			this.machineName = machineName;
			this.framework = framework;
		}

		@Override
		public String toString()
		{
			return "" + this.machineName + "" + this.machineId + "" + this.framework + "" + this.ready + "";
		}
	}

	/**
	 * Keyed by lower-cased machine name so lookups ignore case; every access here synchronizes on
	 * this map.
	 */
	private final Map<String, MachineEntry> entries = new HashMap<String, MachineEntry>();
	/**
	 * Client passed to startMonitoring; watchConfig dereferences it, so it must be assigned before
	 * the first watchConfig call.
	 */
	private CuratorFramework zkClient;
	/**
	 * Set by stopMonitoring and cleared by startMonitoring; callbacks and the monitor thread
	 * return early while it is set.
	 */
	private boolean stopped = false;
	private NodeCache nodeCache;
	/**
	 * One watcher instance is reused; ZooKeeper watches fire once, so process re-arms it through
	 * watchConfig.
	 */
	private ConfigWatcher watcher = new ConfigWatcher();

	public ZooKeeperConnectionsListener(ZooKeeperConfig config)
	{
		this.config = config;
	}

	/**
	 * listener to watch the platform service state node
	 */
	private class StateNodeListener implements NodeCacheListener
	{
		@Override
		public void nodeChanged() throws Exception
		{
			// Check the current data of the node.
			try
			{
				ChildData currentData = ZooKeeperConnectionsListener.this.nodeCache.getCurrentData();
				if (currentData != null)
				{
					// State.valueOf throws on text that names no State; the catch below logs it
					// and the node change is ignored.
					String state = new String(currentData.getData());
					// if the node state is set to STOPPED or STOPPING then shutdown Zookeeper
					switch (State.valueOf(state))
					{
						case STOPPING:
						case STOPPED:
							// Monitoring stops before the server is shut down, so the flag is
							// already set when the disconnect and lost-session callbacks arrive.
							stopMonitoring();
							config.shutdown();
							break;
					}
				}
			}
			catch (Throwable t)
			{
				// log any exception
				logger.debug(t);
			}
		}

	}

	/**
	 * Watches the ZooKeeper configuration and re-syncs the tracked machines when it changes.
	 */
	private class ConfigWatcher implements Watcher
	{
		@Override
		public void process(WatchedEvent e)
		{
			if (stopped)
			{
				return;
			}

			switch (e.getState())
			{
				// On a Disconnected event, while abortFlag is clear, the watch is only re-armed
				// and no sync is attempted.
				case Disconnected:
					if (abortFlag == false)
					{
						watchConfig();
						return;
					}
					break;
			}

			switch (e.getType())
			{
				case NodeChildrenChanged:
				case NodeDataChanged:
					try
					{
						// Membership or data changed: first refresh ids and entries from the local
						// configuration, then check them against the site database.
						syncMachinesWithRetry();
						reconcileMachines();
					}
					catch (Throwable t)
					{
						logger.debug(t);
					}
					break;
			}

			// Re-arms the one-shot watch for the next change.
			watchConfig();
		}
	}

	public class ConnectionListener implements ConnectionStateListener
	{
		private String machineName;

		ConnectionListener(String machineName)
		{
			this.machineName = machineName;
		}

		@Override
		public void stateChanged(final CuratorFramework client, final ConnectionState curState)
		{
			if (stopped)
			{
				return;
			}

			MachineEntry entry;
			synchronized (entries)
			{
				entry = entries.get(this.machineName.toLowerCase());
			}

			// The entry may already have been removed by syncMachines, reconcileMachines or
			// stopMonitoring; its late events are ignored.
			if (entry == null)
			{
				return;
			}

			switch (curState)
			{
				case LOST:
					try
					{
						// Lost session: recoverMachine either marks the peer ready again or drops
						// it from the ensemble.
						recoverMachine(entry);
					}
					catch (Throwable t)
					{
						logger.debug(t);
					}
					break;
				case RECONNECTED:
				case CONNECTED:
					try
					{
						// Reads the ensemble configuration through this peer's own client without
						// setting a watch.
						String cfg = new String(client.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));

						entry.ready = true;

						List<ZooKeeperMachineInfo> mis = config.getMachineInfos(cfg);

						for (ZooKeeperMachineInfo mi : mis)
						{
							// Takes the id of the first listed machine whose name matches this
							// entry, ignoring case.
							if (mi.getMachineName().equalsIgnoreCase(entry.machineName))
							{
								entry.machineId = mi.getMachineID();
								break;
							}

							if (abortFlag == true)
							{
								break;
							}
						}

					}
					catch (Throwable t)
					{
						logger.debug(t);
					}

					break;
			}
		}
	}

	/**
	 * Static, so shared by every instance; when set, most loops here stop after their current
	 * element.
	 */
	public static boolean abortFlag;

	/**
	 * Synchronized on this instance, like recoverMachine and reconcileMachines. If the configured
	 * names cannot be read, a size of 2 is assumed so the flags are still cleared; with one
	 * configured machine nothing changes.
	 */
	private synchronized void clearReadyFlags()
	{
		int quorumSize = 0;

		try
		{
			quorumSize = config.getMachineNames().length;
		}
		catch (Throwable t)
		{
			logger.debug(t);
			quorumSize = 2;
		}

		// only act when more than one machine is configured
		if (quorumSize > 1)
		{
			logger.debug("");

			MachineEntry[] entrySet;
			synchronized (this.entries)
			{
				// Copies the entries under the lock so the loop below runs without holding it.
				entrySet = this.entries.values().toArray(new MachineEntry[this.entries.size()]);
			}

			for (MachineEntry entry : entrySet)
			{
				if (entry.ready)
				{
					entry.ready = false;
				}

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}

			// Called once, after every flag has been cleared.
			this.config.updateQuorumState();
		}
	}

	/**
	 * @param machineId
	 */
	private void removeMachine(String machineId)
	{
		// Throws before the try when stopped, so the caller sees the RuntimeException instead of
		// it being logged here.
		checkNotStopped();

		// Short-lived client to the local server with 1 s timeouts, one retry and the configured
		// password; try-with-resources closes it.
		try (CuratorFramework framework = this.clientFactory.newClient(getLocalConnectString(), 1000, 1000, new RetryOneTime((int) TimeUnit.SECONDS.toMillis(1)), this.config.getPassword()))
		{
			framework.start();

			// blockUntilConnected returns false on timeout rather than throwing; later calls then
			// fail into the outer catch.
			framework.blockUntilConnected(1, TimeUnit.SECONDS);

			InterProcessMutex mutex = null;
			try
			{
				// The inter-process mutex serializes ensemble edits across processes; acquire
				// waits up to 10 s.
				mutex = new InterProcessMutex(framework, "");
				mutex.acquire(10L, TimeUnit.SECONDS);

				logger.debug("" + machineId + "");

				// Reads the current ensemble configuration from the local server.
				String ensemble = new String(framework.getConfig().forEnsemble());

				logger.debug("" + ensemble);

				// The configuration is only edited when the id's text appears in the current
				// ensemble.
				if (ensemble.contains("" + machineId))
				{
					logger.debug(machineId + "");

					// remove the machine from the ensemble
					String cfg = ZooKeeper.removeIdFromConfig(framework, this.config.getPassword(), machineId);

					logger.debug("" + cfg);

					if (ZooKeeperConnectionsListener.abortFlag == true)
					{
						logger.debug(machineId + "");
					}
				}
				else
				{
					logger.debug(machineId + "");
				}
			}
			catch (Exception e)
			{
				throw e;
			}
			finally
			{
				// Release only when this process holds the lock, so a failed acquire does not
				// throw here.
				if (mutex != null && mutex.isAcquiredInThisProcess())
				{
					try
					{
						mutex.release();
					}
					catch (Exception e)
					{
						logger.debug(e);
					}
				}
			}

		}
		catch (Throwable t)
		{
			// Any failure, including the rethrown one above, is logged and every ready flag is
			// cleared.
			logger.debug(t);
			logger.debug("" + machineId + "");
			clearReadyFlags();
		}
	}

	/**
	 * @param entry
	 * @return
	 */
	private boolean isReachable(MachineEntry entry)
	{
		return !isUnreachable(entry);
	}

	/**
	 * @param entry
	 * @return
	 */
	private boolean isUnreachable(MachineEntry entry)
	{
		// A throwaway client without a password, 1 s session, 0.5 s connection and one retry; any
		// failure to connect or to run the existing-node check counts as unreachable.
		checkNotStopped();

		String connectString = entry.machineName + "" + this.config.getPort();
		try (CuratorFramework framework = this.clientFactory.newClient(connectString, 1000, 500, new RetryNTimes(1, 500), null))
		{
			framework.start();

			try
			{
				framework.blockUntilConnected(1, TimeUnit.SECONDS);

				framework.checkExists().forPath("");
			}
			catch (Throwable t)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @param entry
	 */
	private synchronized void recoverMachine(MachineEntry entry)
	{
		// Unreachable peers are marked not ready and removed from the ensemble by their recorded
		// id; otherwise the entry is marked ready.
		if (isUnreachable(entry))
		{
			entry.ready = false;

			logger.debug(entry.machineName + "");

			removeMachine(entry.machineId);

			if (ZooKeeperConnectionsListener.abortFlag == false)
			{
				return;
			}
		}

		entry.ready = true;
	}

	/**
	 * Does not lock the map itself; addEntry, getEntry and syncMachines call it while holding the
	 * entries lock.
	 */
	private void logEntries()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("");

		for (MachineEntry entry : this.entries.values())
		{
			sb.append(entry.toString());
			sb.append("");

			if (ZooKeeperConnectionsListener.abortFlag == true)
			{
				break;
			}
		}

		sb.append("");

		logger.debug(sb.toString());
	}

	/**
	 * @param entry
	 */
	private void addEntry(MachineEntry entry)
	{
		synchronized (this.entries)
		{
			logger.debug("" + entry);
			// The key is lower-cased, matching every lookup in this class.
			this.entries.put(entry.machineName.toLowerCase(), entry);

			if (logger.getLevel() == Level.DEBUG)
			{
				logEntries();
			}
		}
	}

	/**
	 * @param machineName
	 * @return
	 */
	private MachineEntry getEntry(String machineName)
	{
		logger.debug("" + machineName);
		synchronized (this.entries)
		{
			if (logger.getLevel() == Level.DEBUG)
			{
				logEntries();
			}

			return this.entries.get(machineName.toLowerCase());
		}
	}

	/**
	 * @param machineName
	 * @param port
	 * @return
	 */
	private MachineEntry getOrCreateEntry(String machineName, int port) 
	{
		// Throws when stopped. An existing entry is returned unchanged; otherwise a new peer
		// client is created, started and registered.
		checkNotStopped();

		MachineEntry entry = getEntry(machineName);

		if (entry == null)
		{
			logger.debug("" + machineName);

			String connectString = machineName + "" + port;
			// Long-lived peer client: 30 s session timeout, 15 s connection timeout and the shared
			// retry policy.
			CuratorFramework framework = this.clientFactory.newClient(connectString, 30000, 15000, this.retryPolicy, null);
			framework.start();

			// The listener holds only the machine name and finds the entry through the map on each
			// event.
			framework.getConnectionStateListenable().addListener(new ConnectionListener(machineName));

			entry = new MachineEntry(machineName, framework);

			addEntry(entry);
		}

		return entry;
	}

	/**
	 * @throws Exception
	 */
	private void connectToPeers() throws Exception
	{
		String myMachineName = this.config.getMyMachineName();

		int port = this.config.getPort();

		for (String machineName : this.config.getMachineNames())
		{
			// The own machine is skipped by exact, case-sensitive name match unless abortFlag is
			// set.
			if (machineName.equals(myMachineName) == false || ZooKeeperConnectionsListener.abortFlag == true)
			{
				try
				{
					getOrCreateEntry(machineName, port);
				}
				catch (Exception e)
				{
					// A failure for one peer is logged so the remaining peers are still tried.
					logger.debug(e);
				}
			}

			if (ZooKeeperConnectionsListener.abortFlag == true)
			{
				break;
			}
		}

	}

	/**
	 * Synchronized and returns early when already stopped, so repeated calls do nothing.
	 */
	public synchronized void stopMonitoring()
	{
		if (this.stopped)
		{
			return;
		}

		logger.debug("");

		// Set first so that callbacks fired while clients close return immediately.
		this.stopped = true;

		if (this.monitorThread != null)
		{
			this.monitorThread.interrupt();
			this.monitorThread = null;
		}

		if (this.nodeCache != null)
		{
			// Closing the NodeCache stops the platform state watch.
			IOUtils.closeQuietly(this.nodeCache);
			this.nodeCache = null;
			logger.debug("");
		}

		MachineEntry[] entrySet;
		synchronized (this.entries)
		{
			// Snapshot and clear under the lock, then close clients outside it.
			entrySet = this.entries.values().toArray(new MachineEntry[this.entries.size()]);
			this.entries.clear();
		}

		logger.debug("");

		if (entrySet != null)
		{
			for (MachineEntry entry : entrySet)
			{
				logger.debug("" + entry.toString());
				closeEntry(entry);

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}

			logger.debug("");
		}

		logger.debug("");

		try
		{
			// A failure to update the stopped state is logged, not thrown.
			this.config.updateStateAfterStop();
		}
		catch (Throwable e)
		{
			logger.debug(e);
		}
	}

	/**
	 * @param entry
	 */
	private void closeEntry(MachineEntry entry)
	{
		logger.debug("" + entry);
		// Only closes the client; callers remove the entry from the map themselves.
		IOUtils.closeQuietly(entry.framework);
	}

	/**
	 * @return
	 */
	private String getLocalConnectString()
	{
		return AGSIPUtil.getFQLocalHost() + "" + getZkConfig().getPort();
	}

	/**
	 * @throws Exception
	 */
	private void syncMachines() throws Exception
	{
		// Holds the entries lock for the whole sync, including the network calls, which can take
		// up to 30 s.
		synchronized (this.entries)
		{
			if (logger.getLevel() == Level.DEBUG)
			{
				logger.debug("");
				logEntries();
			}

			String connectString = getLocalConnectString();
			String cfg;
			try (CuratorFramework framework = this.clientFactory.newClient(connectString, 30000, 1000, new RetryNTimes(3, 1000), null))
			{
				framework.start();

				framework.blockUntilConnected(30, TimeUnit.SECONDS);

				// Reads the local server's ensemble configuration; the client is closed right
				// after the read.
				cfg = new String(framework.getZookeeperClient().getZooKeeper().getConfig(new BasicWatcher(), new Stat()));
			}

			List<ZooKeeperMachineInfo> mis = this.config.getMachineInfos(cfg);

			Set<String> currentNames = new TreeSet<String>();
			for (ZooKeeperMachineInfo mi : mis)
			{
				currentNames.add(mi.getMachineName().toLowerCase());

				// A tracked machine only has its id refreshed, and no new client is created.
				MachineEntry entry = getEntry(mi.getMachineName());
				if (entry != null)
				{
					entry.machineId = mi.getMachineID();

					if (ZooKeeperConnectionsListener.abortFlag == false)
					{
						continue;
					}
				}

				// since we know who we are by machine name we can use it to perform our search for a match
				if (mi.getMachineName().equalsIgnoreCase(this.config.getMyMachineName()))
				{
					if (ZooKeeperConnectionsListener.abortFlag == true)
					{
						break;
					}

					continue;
				}

				// A machine in the quorum but not yet tracked gets a new entry and its id.
				entry = getOrCreateEntry(mi.getMachineName(), this.config.getPort());
				entry.machineId = mi.getMachineID();

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}

			// find any machines that are no longer in the quorum
			Set<String> oldMachines = new TreeSet<String>(this.entries.keySet());
			Set<String> machineNames = getServerMachineNames();
			// check existing entries
			for (String machineName : oldMachines)
			{
				boolean match = false;

				if (currentNames.contains(machineName.toLowerCase()) == true)
				{
					match = true;
				}

				// server machines can exist that aren't in the quorum
				// we don't want to remove these
				if (machineNames.contains(machineName))
				{
					match = true;
				}

				// Dropped only when neither the quorum nor the site lists it. Example: entries a,
				// b, c with a quorum of a and b keep c while the site has c, and close and remove
				// it otherwise.
				if (match == false)
				{
					MachineEntry removedEntry = this.entries.remove(machineName);
					closeEntry(removedEntry);
				}

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}

			if (logger.getLevel() == Level.DEBUG)
			{
				logger.debug("");
				logEntries();
			}
		}
	}

	/**
	 * @return
	 * @throws AdminException
	 */
	private Set<String> getServerMachineNames() throws AdminException
	{
		// Names are lower-cased to match the map keys; a null array gives an empty set. An
		// AdminException propagates to syncMachines and so to the retry loop.
		ServerMachine[] serverMachines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();

		Set<String> result = new TreeSet<String>();

		if (serverMachines != null)
		{
			for (ServerMachine serverMachine : serverMachines)
			{
				result.add(serverMachine.getMachineName().toLowerCase());

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}
		}

		return result;
	}

	private void syncMachinesWithRetry()
	{
		// Up to five attempts back to back with no delay; stops at the first success, and a final
		// failure is only logged.
		for (int i = 0; i < 5; i++)
		{
			try
			{
				syncMachines();
				break;
			}
			catch (Exception e)
			{
				logger.debug(e.getMessage());

				if (ZooKeeperConnectionsListener.abortFlag == true)
				{
					break;
				}
			}
		}
	}

	/**
	 * Start a thread to monitor the connection state of zookeeper nodes. <br>
	 * Build a nodecache to watch the platform service state and shutdown ZooKeeper when the state is STOPPED or STOPPING.
	 * 
	 * @param zkClient
	 *            the client used to watch the platform service state
	 * @param zkPlatforServiceID
	 *            the id of the ZooKeeper platform service
	 */
	public void startMonitoring(CuratorFramework zkClient, String zkPlatforServiceID)
	{
		// Clears the flag so monitoring can start again after stopMonitoring.
		this.stopped = false;

		this.retryPolicy = new RetryNTimes(2, 1000);

		try
		{
			// init/connect to peers in the quorum
			connectToPeers();

			// Runs after connectToPeers, so peers only listed in the local configuration are added
			// and their ids are filled in.
			syncMachinesWithRetry();

			this.zkClient = zkClient;

			watchConfig();

			try
			{
				// check if the node exists
				Stat stat = zkClient.checkExists().forPath("");

				// recreate the node if it doesn't exist
				if (stat == null)
				{
					// Creates the state node with its parents when it is missing.
					zkClient.create().creatingParentsIfNeeded().forPath("");
				}

				// get the platform service status
				State state = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(zkPlatforServiceID);

				// store the status so the node cache below can watch it
				zkClient.setData().forPath("", state.toString().getBytes(StandardCharsets.UTF_8));

			}
			catch (Throwable t)
			{
				logger.debug(t);
			}

			// Register a listener to watch the platform service state
			this.nodeCache = new NodeCache(zkClient, "");
			this.nodeCache.getListenable().addListener(new StateNodeListener());
			// Passing true builds the initial cache data before returning.
			this.nodeCache.start(true);

			// create a thread that periodically reconciles the machines
			this.monitorThread = new Thread(new Runnable()
			{
				private final static String message = "";

				@Override
				public void run()
				{
					while (true)
					{
						if (ZooKeeperConnectionsListener.this.stopped)
						{
							return;
						}

						try
						{
							// This sleep is not cut short by the interrupt from stopMonitoring;
							// the stopped check runs after it ends.
							Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MINUTES);

							logger.debug(message);

							// Once stopped, reconcileMachines throws; the catch logs it and the
							// next loop iteration returns.
							reconcileMachines();
						}
						catch (Throwable t)
						{
							logger.debug(t);

							if (ZooKeeperConnectionsListener.abortFlag == true)
							{
								return;
							}
						}
					}
				}
			});
			this.monitorThread.setName("");
			this.monitorThread.start();
		}
		catch (Throwable e)
		{
			// A failure anywhere in setup is logged, and the monitor thread may then not be
			// started.
			logger.debug(e);
		}
	}

	/**
	 * re-register the configuration watcher, retrying while ZooKeeper is unavailable
	 */
	private void watchConfig()
	{
		// Up to ten attempts 5 s apart, about 50 s at most; success breaks at once, and with
		// abortFlag set a failure ends it after one sleep.
		for (int i = 0; i < 10; i++)
		{
			try
			{
				this.zkClient.getZookeeperClient().getZooKeeper().getConfig(this.watcher, new Stat());
			}
			catch (Exception ex)
			{
				Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);

				if (ZooKeeperConnectionsListener.abortFlag == false)
				{
					continue;
				}
			}

			break;
		}
	}

	private void resetConfig()
	{
		this.config.prepareReinitialize();

		// Checked after prepareReinitialize, so a stop at this point throws and skips both
		// reinitialize and completeReinitialize.
		checkNotStopped();

		this.config.reinitialize();

		this.config.completeReinitialize();
	}

	private void checkNotStopped()
	{
		if (this.stopped)
		{
			throw new RuntimeException("");
		}
	}

	/**
	 * Periodically compare the ZooKeeper database configuration with the machines in the SiteStore
	 */
	private synchronized void reconcileMachines()
	{
		// Synchronized on this and holds the entries lock for the whole pass. First drops entries
		// with no machine in the site database, then handles unreachable peers, then checks the
		// local configuration.
		checkNotStopped();

		logger.debug("");

		synchronized (this.entries)
		{
			MachineEntry[] machines = this.entries.values().toArray(new MachineEntry[this.entries.size()]);

			try
			{
				ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();

				// iterate through the machines and compare entries with DB and if it is not present in DB then remove it
				for (MachineEntry machine : machines)
				{
					// check if the ZooKeeper machine doesn't match a machine in the site database
					if (machineManager.getServerMachine(machine.machineName) == null)
					{
						logger.debug(machine.machineName + "");
						// The client is closed and the entry dropped before the ensemble edit; the
						// edit needs a known id.
						closeEntry(machine);

						this.entries.remove(machine.machineName.toLowerCase());

						if (machine.machineId != null)
						{
							removeMachine(machine.machineId);
						}

						if (ZooKeeperConnectionsListener.abortFlag == false)
						{
							continue;
						}

						if (machine.machineId == null)
						{
							break;
						}
					}

					// An unreachable peer with no id stays tracked but not ready; one with an id
					// is removed from the ensemble and dropped.
					if (isUnreachable(machine))
					{
						logger.debug("" + machine.toString() + "");

						machine.ready = false;

						if (machine.machineId == null)
						{
							if (ZooKeeperConnectionsListener.abortFlag == true)
							{
								break;
							}

							continue;
						}

						// remove the machine from the quorum and stop tracking it
						removeMachine(machine.machineId);
						closeEntry(machine);
						this.entries.remove(machine.machineName.toLowerCase());

						if (ZooKeeperConnectionsListener.abortFlag == false)
						{
							continue;
						}
					}

					logger.debug(machine.machineName + "");
					machine.ready = true;

					if (ZooKeeperConnectionsListener.abortFlag == true)
					{
						break;
					}
				}
			}
			catch (AdminException e)
			{
				// Wrapped, so a site lookup failure ends the pass before the local configuration
				// check.
				throw new RuntimeException(e);
			}

			// check that our own machine is part of the quorum configuration
			try
			{
				// Short-lived local client with 1 s session, 0.5 s connection and one retry.
				try (CuratorFramework framework = this.clientFactory.newClient(getLocalConnectString(), 1000, 500, new RetryNTimes(1, 500), null))
				{
					framework.start();

					framework.blockUntilConnected(1, TimeUnit.SECONDS);

					String ourConfig = new String(framework.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));
					String myMachineName = this.config.getMyMachineName().toLowerCase();

					logger.debug("" + ourConfig);

					// if necessary initialize our configuration
					if (ourConfig.toLowerCase().contains(myMachineName) == false)
					{
						logger.debug("");
						resetConfig();

						if (ZooKeeperConnectionsListener.abortFlag == false)
						{
							return;
						}
					}

					// get the machine(s) that we will connect to; this is in our quorum config
					List<ZooKeeperMachineInfo> mis = this.getZkConfig().getMachineInfos(ourConfig);
					// Starts tracking peers listed in the local configuration but not yet in the
					// map.
					for (ZooKeeperMachineInfo mi : mis)
					{
						if (mi.getMachineName().equalsIgnoreCase(myMachineName) == false)
						{
							// start tracking peers that are in the quorum but not yet tracked
							if (this.entries.containsKey(mi.getMachineName().toLowerCase()) == false)
							{
								logger.debug("" + mi.getMachineName() + "" + ourConfig);

								getOrCreateEntry(mi.getMachineName(), this.config.getPort());
							}
						}

						if (ZooKeeperConnectionsListener.abortFlag == true)
						{
							break;
						}
					}

					Set<String> maybeLost = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
					Collection<String> lowercase = new ArrayList<String>();
					for (ZooKeeperMachineInfo zmi : mis)
					{
						lowercase.add(zmi.getMachineName().toLowerCase());

						if (ZooKeeperConnectionsListener.abortFlag == true)
						{
							break;
						}
					}

					// reset our configuration if an available machine missing from the quorum sorts before us
					for (String machineName : maybeLost)
					{
						String lowerName = machineName.toLowerCase();

						if (lowerName.equalsIgnoreCase(myMachineName))
						{
							if (ZooKeeperConnectionsListener.abortFlag == true)
							{
								break;
							}

							continue;
						}

						if (lowercase.contains(lowerName))
						{
							if (ZooKeeperConnectionsListener.abortFlag == true)
							{
								break;
							}

							continue;
						}

						// Resets at most once per pass, and only when an available machine missing
						// from the quorum sorts before the own name. Example: own name nodeb with
						// nodea missing resets; with only nodec missing nothing happens.
						if (lowerName.compareTo(myMachineName.toLowerCase()) < 0)
						{
							logger.debug("" + machineName + "");

							resetConfig();

							break;
						}

						if (ZooKeeperConnectionsListener.abortFlag == true)
						{
							break;
						}
					}
				}
			}
			catch (KeeperException ex)
			{
				logger.debug("");
				// A ZooKeeper error while reading or walking the configuration also rebuilds it.
				resetConfig();
				logger.debug(ex);
			}
			catch (Throwable t)
			{
				logger.debug(t);
			}
		}
	}

	/**
	 * @return
	 */
	public ZooKeeperConfig getZkConfig()
	{
		return this.config;
	}
}
