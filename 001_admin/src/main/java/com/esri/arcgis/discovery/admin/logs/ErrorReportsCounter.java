package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Iterator;
import java.util.List;

/**
 * Class to keep the counter of error reports, grouped by machine
 *
 */
public class ErrorReportsCounter {
	
	public static final String TAG_MACHINES = "";

	public static final String TAG_MACHINE_NAME = "";

	public static final String TAG_REPORT_COUNT = "";
	
	public static final String TAG_MESSAGES = "";
	
	private String messages = null;
	
	private String machineName = null;
	
	private long count = -1;

	private static final String[] strings;

	// decodes the XOR-masked string table
	static {
		String[] encoded = new String[]{"", "", "", "", "", "", "", ""};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 20;
						break;
					default:
						mask = 89;
						break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			strings[n] = new String(chars).intern();
		}
	}

	public ErrorReportsCounter(String machineName, long count) {
		this.machineName = machineName;
		this.count = count;
	}

	public ErrorReportsCounter(String machineName, String messages) {
		this.machineName = machineName;
		this.messages = messages;
	}

	/**
	 * Create an instance of the class from the given JSON object
	 * 
	 * @param json a JSON object
	 * @throws Exception
	 */
	public ErrorReportsCounter(JSONObject json) throws Exception {

		Args.checkForNull(json);

		
		machineName = json.getString(strings[7]);
		count = json.getLong(strings[6]);
		messages = json.optString(strings[5], null);

	}
	
	/**
	 * Convert to a JSON object
	 * @return the JSON object
	 * @throws Exception
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = new JSONObject();
		
		try {
			json.put(strings[4], machineName);
			json.put(strings[3], count);
			if(count < 0){
				json.put(strings[2], messages);
			}
			
			return json;
		} catch (Exception e) {
			throw e;
		}
	}
	


	/**
	 * @return the messages
	 */
	public String getMessages() {
		return messages;
	}

	/**
	 * @return the machineName
	 */
	public String getMachineName() {
		return machineName;
	}

	/**
	 * @return the count
	 */
	public long getCount() {
		return count;
	}
	
	/**
	 * Get the total count of the given error report counters
	 * 
	 * @param arrCounters the list of error report counters
	 * @return the total counter value, or -1 if no counter has a count
	 * @throws Exception
	 */
	public static long getTotalCounter(List<ErrorReportsCounter> arrCounters) throws Exception{

		long total = -1;


		for (Iterator<ErrorReportsCounter> ite = arrCounters.iterator(); ite
		.hasNext(); ) {
			ErrorReportsCounter counter = ite.next();

			long count = counter.getCount();
			if(count > -1){
				if(total == -1){
					total = 0;
				}
				total+=count;
			}
		}

		return total;
	}

	public static JSONObject combinedResult(
			List<ErrorReportsCounter> arrCounters) throws Exception {
		JSONObject json = null;
		try{
			if(arrCounters.size() == 0){
				return null;
			}else if(arrCounters.size() == 1){
				json = arrCounters.get(0).toJSON();
			}else{
				JSONArray jsonArray = new JSONArray();
				
				for (Iterator<ErrorReportsCounter> ite = arrCounters.iterator(); ite
				.hasNext(); ) {
					ErrorReportsCounter counter = ite.next();
					jsonArray.put(counter.toJSON());
				}
				
				json = new JSONObject();
				json.put(strings[1], getTotalCounter(arrCounters));
				json.put(strings[0], jsonArray);
			}
		}catch(Exception e){
			throw e;
		}
		
		return json;
	}

}
