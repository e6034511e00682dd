/*
 * Holds one machine's startup outcome for one service: a state, a message and a numeric code,
 * tagged with the service name and machine name given at construction. fromJSON and toJSONEx move
 * the state, message and code in and out of JSON using keys from the decoded table. The service
 * and machine are kept out of the JSON and appear only in toString.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class ServiceStartupReport {
	protected FQServiceName fqsn = null;
	protected String machineName = null;
	public final static String STATE = ""; 
	public final static String MESSAGE = ""; 
	public final static String CODE = ""; 
	private String message = null;
	private int code = 0;
	/**
	 * Stays UNKNOWN until putState or fromJSON replaces it.
	 */
	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	public static int controlFlag;

	// Encoded string table, decoded when the class loads.
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	/**
	 * XORs each character with one of five fixed keys picked by its index mod 5, so indexes 0, 5
	 * and 10 share a key. Because XOR undoes itself, running the result through again gives back
	 * the input. The decoded text is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ServiceStartupReport(FQServiceName fqsn, String machineName) {
		super();
		this.fqsn = fqsn;
		this.machineName = machineName;
	}

	public void putState(ServiceStartupState state) {
		this.state = state;
	}

	public ServiceStartupState getState() {
		return this.state;
	}

	public FQServiceName getFQServiceName() {
		return this.fqsn;
	}

	public String getMachineName() {
		return this.machineName;
	}

	public String getMessage() {
		return this.message;
	}
	
	public void putMessage(String message) {
		this.message = message;
	}
	
	public int getCode() {
		return code;
	}

	public void putCode(int code) {
		this.code = code;
	}

	public void fromJSON(JSONObject jsonObj) throws AdminException {
		try {
			Args.checkForNull(jsonObj);

			// A missing or null value under this key is rejected with AdminException before any
			// field changes, so a bad object leaves the report as it was.
			if (jsonObj.isNull(STRINGS[10])) {
				AgsadminLogCode logCode = AgsadminLogCode.JSON_OBJ_MISSING_ATTR
						.params(STRINGS[8], STRINGS[9]);

				throw new AdminException(logCode.message());
			}
		} catch (AdminException aex) {
			throw aex;
		}

		// valueOf throws IllegalArgumentException when the text names no ServiceStartupState
		// constant, and the message and code are then left unset. Only the state uses getString;
		// message and code use the opt accessors.
		this.state = ServiceStartupState.valueOf(jsonObj.getString(STRINGS[12]));
		this.message = jsonObj.optString(STRINGS[7]);
		this.code = jsonObj.optInt(STRINGS[11]);
	}

	public JSONObject toJSON() {
		return toJSONEx(true);
	}
	
	/**
	 * ServiceStartupResult.toJSON passes false to leave the code out of each machine's nested
	 * reports. toJSON passes true, and writeExternal streams that form. The state and code are
	 * written as strings.
	 */
	public JSONObject toJSONEx(boolean includeCode) {
		JSONObject jObj = new JSONObject();
		jObj.put(STRINGS[5], String.valueOf(this.state));
		jObj.put(STRINGS[6], this.message);
		
		if (includeCode)
			jObj.put(STRINGS[4], String.valueOf(this.code));
		
		return jObj;
	}

	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(STRINGS[1]);
		// Throws NullPointerException when the report was built with a null service name.
		sBuilder.append(this.fqsn.toString());
		sBuilder.append(STRINGS[2]);
		sBuilder.append(this.machineName);
		sBuilder.append(STRINGS[0]);
		sBuilder.append(String.valueOf(this.state));
		sBuilder.append(STRINGS[3]);
		sBuilder.append(this.message);

		return sBuilder.toString();
	}
}
