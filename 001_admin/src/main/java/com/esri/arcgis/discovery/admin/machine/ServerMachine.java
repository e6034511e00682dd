package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * <p>
 * Class to manage the machine involved in the site of the ArcGIS Server.
 * </p>
 * <p>
 * Different machines that are part of the site are managed through this
 * class.
 * </p>
 *
 */
public class ServerMachine {
	public static final String MACHINES = "machines";
	public static final String MACHINE = "machine";
	public static final String MACHINE_NAME = "machineName";
	public static final String ADMIN_URL = "adminURL";
	public static final String CONFIGURED_STATE = "configuredState";
	public static final String NEW_MACHINE_NAME = "newMachineName";
	public static final String SYNCHRONIZE = "synchronize";
	public static final String UNDER_MAINTENANCE = "underMaintenance";
	
	
	private String machineName = null;
	private String adminURL = null;
	private State configuredState = State.STOPPED; 
	private boolean synchronize = false;
	private boolean underMaintenance = false;
	
	// when set, port allocation stops early
	public static boolean earlyExit = false;

	private static final String[] strings;

	// decodes the XOR-masked string table
	static {
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
					case 0:
						mask = 64;
						break;
					case 1:
						mask = 55;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 53;
						break;
					default:
						mask = 29;
						break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			strings[n] = new String(chars).intern();
		}
	}
	
	/**
	 * Constructs an instance and assigns a name to it.
	 * 
	 * @param machineName
	 * 		The name of the machine, which are to be handled by the
	 * 		instance.
	 */
	public ServerMachine(String machineName) {
		Args.checkForNull(strings[4], machineName);
		
		this.machineName = machineName;
	}
	
	/**
	 * Assigns a machine name to the machine, which are being managed
	 * through this instance.
	 * 
	 * @param newName
	 * 		The name to be given to the machine.
	 */
	public void setMachineName(String newName) {
		this.machineName = newName;
	}
	
	/**
	 * Retrieves the name of the machine, which are being managed through
	 * this instance.
	 * 
	 * @return The name of the machine for, which this instance manages.
	 */
	public String getMachineName() {
		return machineName;
	}
	
	/**
	 * Retrieves the admin URL.
	 * @return the admin URL
	 */
	public String getAdminURL() {
		return adminURL;
	}

	/**
	 * Sets the admin URL.
	 * @param adminURL the admin URL
	 */
	public void setAdminURL(String adminURL) {
		this.adminURL = adminURL;
	}
	
	/**
	 * Retrieves the configured state of the machine.
	 * @return the configured state
	 */
	public State getConfiguredState() {
		return configuredState;
	}

	/**
	 * Sets the configured state of the machine
	 * @param configuredState the configured state to set
	 */
	public void setConfiguredState(State configuredState) {
		this.configuredState = configuredState;
	}

	/**
	 * Tells if the machine is to be synchronized.
	 * @return <code>true</code> if the machine is to be synchronized. Otherwise
	 * <code>false</code>.
	 */
	public boolean shouldSynchronize() {
		return synchronize;
	}

	/**
	 * Sets the synchronization state of the machine.
	 * @param synchronize if <code>true</code>, the machine is to be synchronized. Otherwise 
	 * <code>false</code>.
	 */
	public void setSynchronize(boolean synchronize) {
		this.synchronize = synchronize;
	}

	/**
	 * Tells if the machine is under maintenance.
	 * @return <code>true</code> if the machine is under maintenance. Otherwise
	 * <code>false</code>.
	 */
	public boolean isUnderMaintenance() {
		return underMaintenance;
	}

	/**
	 * Sets the maintenance mode state of the machine
	 * @param underMaintenance <code>true</code> if the machine is under maintenance.
	 * Otherwise <code>false</code>.
	 */
	public void setUnderMaintenance(boolean underMaintenance) {
		this.underMaintenance = underMaintenance;
	}

	/**
	 * Converts a {@link ServerMachine} object to a JSON object.
	 * @param serverMachine the {@link ServerMachine} object to be converted
	 * @return the JSON object
	 */
	public static JSONObject toJSON(ServerMachine serverMachine) {
		Args.checkForNull(serverMachine);
		
		JSONObject j = new JSONObject();
		
		j.put(strings[2], serverMachine.getMachineName());
		j.put(strings[0], serverMachine.getAdminURL());
		j.put(strings[10], serverMachine.getConfiguredState());
		j.put(strings[1], serverMachine.shouldSynchronize());
		j.put(strings[3], serverMachine.isUnderMaintenance());
		
		return j;
	}
	
	/**
	 * Parses a json string to a {@link ServerMachine} object
	 * @param jsonMachine the json string to parse
	 * @return the {@link ServerMachine} object
	 */
	public static ServerMachine fromJSONString(String jsonMachine) {
		Args.checkForNull(jsonMachine);
		
		JSONObject json = new JSONObject(jsonMachine);
		
		String machineName = json.getString(strings[11]);
		ServerMachine sm = new ServerMachine(machineName);
		
		sm.setAdminURL(json.getString(strings[6]));
		
		String strState = json.optString(strings[10]);
		if(!strState.isEmpty()) {
			sm.setConfiguredState(State.valueOf(strState));
		}
		
		if(json.has(strings[7])) {
			sm.setSynchronize(json.getBoolean(strings[5]));
		}
		
		if(json.has(strings[8])) {
			sm.setUnderMaintenance(json.getBoolean(strings[9]));
		}
		
		
		return sm;
	}

	/**
	 * Creates and returns a deep copy of this {@link ServerMachine} object.
	 * @return the deep copy of this {@link ServerMachine} object
	 */
	public ServerMachine copy() {
		JSONObject json = toJSON(this);
		return fromJSONString(json.toString());
	}
	
}
