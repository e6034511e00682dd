/*
 * Manages the platform services kept in the site's config store, across every machine of the site.
 * Definitions and configured states are read from and written to the config store. Runtime state
 * comes from the local instance, and from each other machine through an AdminClient carrying one
 * admin token per call. Start and stop hold the site workflow lock while they write a transitional
 * state, act locally, fan out to remote machines and then store the final state. The single
 * instance must get initialize before other calls, because most methods reach the store through
 * the site manager set there.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * refresh and cleanup do nothing, so no state is reloaded or freed through ResourceManager;
 * per-service state lives only in the config store.
 */
public class PlatformServicesManager implements ResourceManager {

	/**
	 * Stays null until initialize runs; every method that reads the config store through it throws
	 * NullPointerException before that.
	 */
	SiteManager siteManager = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
															 PathFinder.getEtcDir(false),
															 PathFinder.getDefaultStatsDir()
															);

	public final static String PARAM_PLATFORM_SERVICES = "";
	public final static String PARAM_PLATFORM_SERVICES_SPARK_WORKERS = "";
	public final static String PARAM_PLATFORM_SERVICES_SPARK_WEBUI_ADDRESS = "";

	/**
	 * The holder class is initialized by the JVM on the first getInstance call, so the single
	 * instance is created lazily and exactly once without explicit locking.
	 */
	private static class InstanceHolder {
		private static final PlatformServicesManager instance = new PlatformServicesManager();
	}
	public static PlatformServicesManager getInstance() { return InstanceHolder.instance; }

	/**
	 * Stores the site manager and loads the static web UI password; a missing file is tolerated
	 * and leaves the password unchanged.
	 */
	public void initialize (ConfigStore store, SiteManager siteManager) throws AdminException {
		this.siteManager = siteManager;

		try {
			// The directory and file names under the etc directory come from entries 21 and 22 of
			// the message table.
			File passwordFile = new File(PathFinder.getEtcDir(false) + File.separator + messages[21] + File.separator + messages[22]);
			Scanner scanner = new Scanner(passwordFile);
			// Only the first line is kept; an empty file makes nextLine throw
			// NoSuchElementException, which the FileNotFoundException catch does not handle.
			this.sparkWebUIPassword = scanner.nextLine();
			scanner.close();
		} catch(FileNotFoundException e) {
			//without the password file the password stays unset
		}
	}

	public void refresh (ConfigStore store) throws AdminException {

	}

	public void cleanup() throws AdminException {

	}

	public ConfigStore getConfigStore() {
		return this.siteManager.getConfigStore();
	}

	public  List<PlatformService> getServices() throws AdminException {
		List<PlatformService> services = null;

		services = this.siteManager.getConfigStore().getAllPlatformServices();

		return services;
	}

	public  PlatformService getServiceById(String id) throws AdminException {
		PlatformService service = null;

		service = this.siteManager.getConfigStore().getPlatformService(id);

		return service;
	}

	/**
	 * Filters getServices by reference equality on the type, keeping store order; when nothing
	 * matches, the result is an empty list, not null.
	 */
	public List<PlatformService> getServicesByType(PlatformServiceType type) throws AdminException {
		List<PlatformService> servicesByType = new ArrayList<PlatformService>();


		for(PlatformService service : this.getServices()) {
			if (service.getType() == type) {
				servicesByType.add(service);
			}
		}

		return servicesByType;
	}

	/**
	 * Always sets the configured state, but probes runtime state only while the service is
	 * STARTING or STARTED; for example, a STOPPED service returns a status with no per-machine
	 * entries. An unreachable remote machine is recorded as UNKNOWN instead of failing the call,
	 * while any other failure is wrapped in AdminException.
	 */
	public PlatformServiceStatus getServiceStatusById(String id) throws AdminException {
		PlatformServiceStatus status = new PlatformServiceStatus();

		try {
			State serviceState = this.siteManager.getConfigStore().getPlatformServiceStatus(id);

			try {
				status.setConfiguredState(serviceState);

				if (serviceState == State.STARTING || serviceState == State.STARTED) {
					PlatformService platformService = this.getServiceById(id);

					//check the local state first
					State localState = platformService.status();
					status.setRtState(AGSIPUtil.getFQLocalHost(), localState);

					//probe other machines
					String token = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
					ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();
					for(ServerMachine machine : machines) {
						try{
							//the local machine was checked above
							if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
								AdminClient client = new AdminClient(machine.getAdminURL(), token);
								State st = client.getPlatformServiceStatusLocal(platformService.getId());
								status.setRtState(machine.getMachineName(), st);
							}
						}
						catch(Exception e) {
							this.logger.debug(messages[0] + machine.getMachineName());
							status.setRtState(machine.getMachineName(), State.UNKNOWN);
						}
					}
				}
			}
			catch(Exception e){
				throw e;
			}
		}
		catch(Exception ae){
			this.logger.debug(messages[1] + id);
			throw new AdminException(ae);
		}

		return status;
	}

	public State getServiceStatusByIdLocal(String id) throws AdminException {
		PlatformService service = this.getServiceById(id);
		return service.status();
	}

	/**
	 * An already STARTED service is returned at once without taking the lock. Otherwise the order
	 * is: lock, store STARTING, start locally, start on each valid remote host, store STARTED. Any
	 * failure outside the per-machine catch stores STOPPED and rethrows. Example: with two remote
	 * machines, one unreachable, the result holds local and remote states plus UNKNOWN for that
	 * one, and the configured state is still STARTED.
	 */
	public  PlatformServiceStatus startService(String id) throws AdminException {
		PlatformServiceStatus status = new PlatformServiceStatus();
		boolean locked = false;

		ConfigStore store = this.siteManager.getConfigStore();
		// Fetched before the try, so a failure here propagates unwrapped and no lock is taken.
		PlatformService platformService = store.getPlatformService(id);
		try {
			this.logger.debug(messages[13] + id);
			PlatformServiceStatus currentStatus = this.getServiceStatusById(id);
			if (currentStatus.getConfiguredState() == State.STARTED)

				return currentStatus;

			//acquire lock
			store.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			// Set only after the lock is acquired, so the finally block never releases a lock that
			// was not taken.
			locked = true;

			//put the state into starting
			store.putPlatformServiceStatus(platformService, State.STARTING);

			//start the local instance
			State serviceState = platformService.start();
			status.setRtState(AGSIPUtil.getFQLocalHost(), serviceState);

			//start the remote instances
			//probe other machines
			String token = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
			ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();

			for(ServerMachine machine : machines) {
				try{
					//the local machine is already done
					if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
						this.logger.debug(messages[15] + id + messages[16] + machine);
						// Hosts that fail isValidHost are not contacted; they are flagged with
						// setSynchronize(true) and get no entry in the returned status.
						boolean validHost = AGSIPUtil.isValidHost(machine.getMachineName());
						if (validHost) {
							AdminClient client = new AdminClient(machine.getAdminURL(), token);
							State st = client.startPlatformServiceLocal(platformService.getId(), false);
							status.setRtState(machine.getMachineName(), st);
						}
						if (!validHost) {
							this.logger.debug(messages[12] + machine + messages[14] + messages[10]);
							machine.setSynchronize(true);
						}
					}
			   } catch(Exception e) {
					this.logger.debug(messages[18] + id + messages[11] + machine);
					status.setRtState(machine.getMachineName(), State.UNKNOWN);
			   }
			}

			//nodes are started and synchronized
			this.siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STARTED);
			status.setConfiguredState(State.STARTED);
		}catch(Exception e){
			// Null here means the lookup returned nothing and start() failed on it, so no state is
			// written.
			if (platformService != null) {
				this.siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPED);
			}
			this.logger.debug(messages[17] + id);
			this.logger.debug(e);
			throw new AdminException(e);
		}
		finally {
			//release the lock if it was taken
			if (locked) {
				store.releaseSiteWorkflowLock();
			}
		}

		return status;
	}

	/**
	 * Starts only this machine's instance, with no lock and no stored state change; any failure,
	 * including a service the store does not return, is logged with the service id and host and
	 * wrapped.
	 */
	public State startServiceLocal(String id) throws AdminException {
		ConfigStore store = this.siteManager.getConfigStore();
		State serviceState = State.UNKNOWN;

		PlatformService platformService = null;
		try {
			platformService = this.siteManager.getConfigStore().getPlatformService(id);

			//start the local instance
			serviceState = platformService.start();
		} catch(Exception ae) {
			this.logger.debug(String.format(messages[24], id, AGSIPUtil.getFQLocalHost()));
			this.logger.debug(ae);
			throw new AdminException(ae);
		}

		return serviceState;
	}

	/**
	 * Acts only on services whose provider matches message entry 20 (ignoring case), and silently
	 * returns for anything else or an unknown id. It stops the service, resets each machine, then
	 * starts it again.
	 */
	public void resetService(String id) throws Exception {
		try {
			PlatformService platformService = this.siteManager.getConfigStore().getPlatformService(id);

			//only services of this provider are reset
			if (platformService == null || !platformService.getProvider().equalsIgnoreCase(messages[20])) {
				return ;
			}

			//stop the service
			this.stopService(id);

			SiteManager siteManager = SiteManager.getInstance();
			ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
			String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
			for(ServerMachine machine : machines) {
				try{
					// The machine is treated as local when its name matches the fully qualified
					// local host, ignoring case; only that machine removes the ZooKeeper base
					// config directory.
					boolean local = machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost());
					//if local
					if (local) {
						//reset the ZK
						ZooKeeper.removeZKBaseConfigDir();
					}
					//call reset on the remote machines
					if (!local) {
						try {
							AdminClient client = new AdminClient(machine.getAdminURL(), token);
							client.resetPlatformServiceLocal(id);
						} catch(AdminClientException cae) {
							//a machine that cannot be reached is logged and skipped
							this.logger.debug(messages[19] + machine);
							this.logger.debug(cae);
						}
					}
				} catch(AdminClientException cae) {
					//if the local reset fails
					throw cae;
				}
			}

			//start the service
			this.startService(id);

		} catch(Exception e) {
			this.logger.debug(e);
			// Only the cause is inspected. For example, stopService wraps a NullPointerException
			// from stop() on a missing service in AdminException, and that maps to
			// PLATFORM_SERVICE_NOT_FOUND; a NullPointerException thrown directly here does not.
			if(e.getCause() instanceof NullPointerException) {
				throw new AdminException(AgsadminLogCode.PLATFORM_SERVICE_NOT_FOUND.
						params(id, AGSIPUtil.getFQLocalHost()).message());
			}
			else{
				throw new AdminException(e);
			}
		}
	}

	/**
	 * Builds one JSON object keyed by machine name, using the local health call for this host and
	 * AdminClient for the others. A machine whose query fails is logged and simply absent from the
	 * result.
	 */
	public JSONObject getServiceHealth(String id) throws Exception {
		SiteManager siteManager = SiteManager.getInstance();
		ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
		String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
		JSONObject health = new JSONObject();

		for(ServerMachine machine : machines) {
			boolean queryRemote = true;
			//if local
			if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
				queryRemote = false;
				try {
					health.put(machine.getMachineName(), this.getServiceHealthLocal(id));
				} catch(Exception e) {
					this.logger.debug(e);
				}
			}

			//ask the remote machine
			if (queryRemote) {
				try{
					AdminClient client = new AdminClient(machine.getAdminURL(), token);
					health.put(machine.getMachineName(), client.getPlatformServiceHealthLocal(id));
				} catch(Exception e) {
					//a machine that cannot be reached is logged and skipped
					this.logger.debug(e);
				}
			}
		}

		return health;
	}

	/**
	 * Static, so it is shared by all code in the JVM and written by initialize. If no file was
	 * read it stays null, and string concatenation then embeds the text "null" in the header
	 * value.
	 */
	public static String sparkWebUIPassword = null;

	/**
	 * Returns an empty object unless the service exists and its provider matches message entry 27.
	 * Otherwise it fetches JSON over HTTP from the local host and edits the worker array before
	 * returning it.
	 */
	public JSONObject getServiceHealthLocal(String id) throws AdminException {
		JSONObject health = new JSONObject();

		PlatformService platformService = this.siteManager.getConfigStore().getPlatformService(id);
		if (platformService != null && platformService.getProvider().equalsIgnoreCase(messages[27])) {
			try {
				String localHostname = AGSIPUtil.getFQLocalHost();
				// The URL joins message entries 25 and 31 around the local host name and the Spark
				// web UI port constant.
				String url = messages[25] + localHostname + "" + Spark.SPARK_MASTER_WEB_UI_HTTPS_PORT + messages[31];
				HashMap<String, String> headers = new HashMap<String, String>();
				// The header named by entry 32 carries entry 26 followed by the Base64 encoding of
				// entry 33 joined with the stored password.
				headers.put(messages[32], messages[26] + StringUtil.encodeBase64(messages[33] + sparkWebUIPassword));
				JSONObject _health = HttpUtil.getFromURL(url, new ArrayList<>(), headers);

				try {
					JSONArray workers = _health.getJSONArray(messages[28]);
					for(int i = 0; i < workers.length(); i++) {
						JSONObject worker = workers.getJSONObject(i);
						try {
							// A worker that has the key at entry 30 loses the key at entry 29;
							// other workers are left unchanged.
							if (worker.has(messages[30])) {
								worker.remove(messages[29]);
							}
						} catch(JSONException jse) {
							throw jse;
						}
					}

				} catch(JSONException jse) {
					this.logger.debug(jse);
				}

				// Reached only after a successful fetch, so a failed request leaves the empty
				// object as the result.
				health = _health;

			} catch(Exception e) {
				this.logger.debug(e);
			}
		}
		return health;
	}

	/**
	 * Unlike startService, there is no early return for an already stopped service. It locks,
	 * stores STOPPING, stops locally, stops on each valid remote host and stores STOPPED. On
	 * failure the stored state becomes whatever the local instance reports, not a fixed value.
	 */
	public PlatformServiceStatus stopService(String id) throws AdminException {
		PlatformServiceStatus status = new PlatformServiceStatus();
		boolean locked = false;

		ConfigStore store = this.siteManager.getConfigStore();
		PlatformService platformService = this.siteManager.getConfigStore().getPlatformService(id);
		try {
			this.logger.debug(messages[2] + id);
			//acquire lock
			store.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
			locked = true;

			//put the state into stopping
			this.siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPING);

			//stop the local instance
			State serviceState = platformService.stop();
			status.setRtState(AGSIPUtil.getFQLocalHost(), serviceState);

			//stop the service on the remote machines
			//probe other machines
			String token = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
			ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();
			for(ServerMachine machine : machines) {
				try{
					//the local machine is already done
					if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
						boolean validHost = AGSIPUtil.isValidHost(machine.getMachineName());
						if (validHost) {
							AdminClient client = new AdminClient(machine.getAdminURL(), token);
							State st = client.stopPlatformServiceLocal(platformService.getId());
							status.setRtState(machine.getMachineName(), st);
						}
						if (!validHost) {
							this.logger.debug(messages[4] + machine + messages[3] + messages[5]);
							machine.setSynchronize(true);
						}
					}
				}
				catch(Exception e) {
					this.logger.debug(messages[6] + id);
					this.logger.debug(e);
					status.setRtState(machine.getMachineName(), State.UNKNOWN);
				}
			}

			//nodes are stopped and synchronized
			this.siteManager.getConfigStore().putPlatformServiceStatus(platformService, State.STOPPED);
			status.setConfiguredState(State.STOPPED);

		}
		catch(Exception e) {
			this.logger.debug(messages[7] + id);
			this.logger.debug(e);
			// Uses the live status() of the local instance as the configured state after a failed
			// stop.
			if (platformService != null) {
				this.siteManager.getConfigStore().putPlatformServiceStatus(platformService, platformService.status());
			}
			throw new AdminException(e);
		}
		finally {
			//release the lock if it was taken
			if (locked) {
				store.releaseSiteWorkflowLock();
			}
		}

		return status;
	}

	/**
	 * Stops only this machine's instance, with no lock and no stored state change; failures are
	 * logged with the id and host and wrapped.
	 */
	public State stopServiceLocal(String id) throws AdminException {
		ConfigStore store = this.siteManager.getConfigStore();
		State serviceState = State.UNKNOWN;

		PlatformService platformService = null;
		try {
			this.logger.debug(this.getClass().getSimpleName() + messages[8]);
			platformService = this.siteManager.getConfigStore().getPlatformService(id);

			//stop the local instance
			serviceState = platformService.stop();
		} catch(Exception ae) {
			this.logger.debug(String.format(messages[9], id, AGSIPUtil.getFQLocalHost()));
			this.logger.debug(ae);
			throw new AdminException(ae);
		}

		return serviceState;
	}

	/**
	 * Stops locally only services whose stored state is exactly STARTED, so STARTING or STOPPING
	 * services are skipped. The first failure ends the loop, leaves the remaining services running
	 * and is wrapped in AdminException.
	 */
	public void stopAllServiceLocal() throws AdminException {
		try {
			//get the list of services
			List<PlatformService> services = this.getServices();
			for(PlatformService platformService : services) {
				try{
					State serviceState = this.siteManager.getConfigStore().getPlatformServiceStatus(platformService.getId());
					if (serviceState == State.STARTED)
						this.stopServiceLocal(platformService.getId());
				} catch(Exception ae) {
					throw ae;
				}
			}
		} catch(Exception ae) {
			this.logger.debug(String.format(messages[23], AGSIPUtil.getFQLocalHost()));
			throw new AdminException(ae);
		}
	}

	public static boolean retryToggle = false;

	public static boolean altFlow = false;

	/**
	 * Filled once during class initialization. Entries are reached by fixed index throughout: as
	 * log texts, provider names, a file path and HTTP request parts.
	 */
	private static final String[] messages;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", ""
		};
		// Sized for the 34 encoded entries (three rows of ten plus four); adding an entry without
		// growing this array throws ArrayIndexOutOfBoundsException during class initialization.
		String[] decoded = new String[34];

		//each message is XORed with a repeating five-value key
		for(int index = 0; index < encoded.length; index++) {
			char[] charArray = encoded[index].toCharArray();
			int length = charArray.length;
			int j = 0;

			// The key cycles by j % 5; for example, the character at index 7 uses case 2, so it is
			// XORed with 103, and index 10 starts over at 43.
			while(j < length) {
				char decryptionkey;
				switch(j % 5) {
					case 0: decryptionkey = 43;
					break;
					case 1: decryptionkey = 22;
					break;
					case 2: decryptionkey = 103;
					break;
					case 3: decryptionkey = 14;
					break;
					default: decryptionkey = 51;
				}
				// XOR is its own inverse, so applying the same key sequence again restores the
				// input.
				charArray[j] = (char) (charArray[j] ^ decryptionkey);
				j++;
			}

			// intern() makes each result the pooled canonical instance of its text.
			decoded[index] = new String(charArray).intern();
		}
		messages = decoded;
	}
}
