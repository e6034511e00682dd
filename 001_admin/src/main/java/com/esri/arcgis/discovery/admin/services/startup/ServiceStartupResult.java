/*
 * Combines startup reports from every machine in a service's cluster into one state for the whole
 * service. The reports constructor looks up the service and its cluster in the config store, then
 * tallies twice. First it tallies each machine's reports against the minimum instances per node,
 * then it tallies the machine states against the machine count. The result is written to JSON and
 * through Externalizable, where writeExternal and readExternal must use the same field order. The
 * three-argument constructor records only a state and an error message, with no per-machine data.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStartupResult implements java.io.Externalizable {
	private FQServiceName serviceName = null;
	/**
	 * Empty unless the three-argument constructor or readExternal sets it.
	 */
	private String errorMessage = ""; 
	public static final String SERVICE = "service"; 
	public static final String MESSAGE = "message"; 
	public static final String STATE = "state"; 
	public static final String MACHINE = "machine"; 
	public static final String REPORTS = "reports"; 
	public static final String MACHINES = "machines"; 
	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	private ServiceStartupReport[] reports = null;
	/**
	 * Filled only by computeState or readExternal. While it is empty, toJSON leaves out the
	 * machines array and writeExternal writes a count of zero.
	 */
	private Map<String, ServiceStartupState> machineStates = new HashMap<String, ServiceStartupState>();

	// Encoded string table, decoded when the class loads.
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * serviceName and reports must be assigned before computeState runs, because it reads both.
	 * Exceptions from the config store lookup propagate out of the constructor.
	 */
	public ServiceStartupResult(FQServiceName fqsn, ServiceStartupReport[] reports) throws Exception {
		this.serviceName = fqsn;
		this.reports = reports;
		this.state = computeState();
	}

	public ServiceStartupResult(FQServiceName fqsn, ServiceStartupState state,
			String errMsg) {
		this.serviceName = fqsn;
		this.state = state;
		this.errorMessage = errMsg;
	}

	/**
	 * Externalizable requires a public no-argument constructor to rebuild instances before
	 * readExternal fills them.
	 */
	public ServiceStartupResult() {}

	public JSONObject toJSON() throws Exception{
		JSONObject jObj = new JSONObject();
		jObj.put(STRINGS[5], serviceName.getFQSN());
		jObj.put(STRINGS[4], String.valueOf(this.state));
		jObj.put(STRINGS[1], this.errorMessage);

		if (this.machineStates.size() > 0) {
			JSONArray jReports = null;
			JSONArray jReporting = new JSONArray();

			// HashMap iteration, so the order of machines in the output is not fixed.
			for (String machine : machineStates.keySet()) {
				jReports = new JSONArray();

				for (ServiceStartupReport sReport : getReports(machine)) {
					jReports.put(sReport.toJSONEx(false));
				}

				JSONObject machineJson = new JSONObject();
				machineJson.put(STRINGS[6], machine);
				machineJson.put(STRINGS[2], machineStates.get(machine));
				machineJson.put(STRINGS[3], jReports);

				jReporting.put(machineJson);
			}

			jObj.put(STRINGS[0], jReporting);
		}

		return jObj;
	}
	
	public void fromJSON(JSONObject json) throws Exception {
	}

	public FQServiceName getFQServiceName() throws AdminException {
		return this.serviceName;
	}
	
	public String[] getMachineNames() {
		return machineStates.keySet().toArray(new String[]{});
	}

	/**
	 * A null name returns the stored array as is, which may be null. Any other name returns a new
	 * array, possibly empty, of reports whose machine matches ignoring case. getState matches keys
	 * exactly, so case matters there.
	 */
	public ServiceStartupReport[] getReports(String machineName) throws AdminException {
		try {
			if (machineName == null) 
				return reports;

			List<ServiceStartupReport> alReports = new ArrayList<ServiceStartupReport>();

			if (this.reports != null)
				for (ServiceStartupReport report : this.reports) 
					if (report.getMachineName().equalsIgnoreCase(machineName)) 
						alReports.add(report);

			return alReports.toArray(new ServiceStartupReport[]{});
		} catch (Exception ex) {
			throw new AdminException(ex);
		}
	}

	/**
	 * A null or empty name yields the service-wide state. A name that is not an exact key yields
	 * AdminException with MACHINE_NAME_INCORRECT.
	 */
	public ServiceStartupState getState(String machineName) throws AdminException {
		if (machineName == null || machineName.length() == 0) 
			return this.state;
		
		if (machineStates.containsKey(machineName)) 
			return machineStates.get(machineName);

		throw new AdminException(
				AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machineName).message());
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	private ServiceStartupState computeState() throws Exception {
		ConfigStore configStore = ConfigStoreFactory.getConfigStore();
		Service svc = configStore.getService(this.serviceName.getFolderName(),
				this.serviceName.getServiceName(), this.serviceName.getServiceType());
		// Used as each machine's tally total. With minInstances 2, reports STARTED and STARTED
		// give STARTED, while STARTED and FAILED give STARTED_WITH_ERRORS. With minInstances 0 and
		// no reports, both counts are 0, so the result is STARTED.
		int minInstances = svc.getMinInstancesPerNode();

		String[] machines = configStore.getCluster(svc.getClusterName()).getMachines();
		ServiceStartupState state = null;
		
		for (String machine : machines) {
			state = computeMachineState(machine, minInstances);
			this.machineStates.put(machine, state);
		}

		// The total is the machine count, but only the map's values are tallied. If the machine
		// list repeats a name, fewer states are counted than the total and an all-started result
		// cannot be reached.
		StateTally tally = new StateTally(machines.length);

		for (ServiceStartupState machineState : this.machineStates.values()) 
			tally.add(machineState);

		return tally.calculate();
	}

	private ServiceStartupState computeMachineState(String machineName,
			int minInstances) throws Exception {
		// The name is non-null, so this never returns null.
		ServiceStartupReport[] reports = getReports(machineName);

		StateTally tally = new StateTally(minInstances);

		for (ServiceStartupReport report : reports) 
			tally.add(report.getState());

		return tally.calculate();
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		try {
			this.serviceName = FQServiceName.fromJSONString((String) in.readObject());
			this.state = (ServiceStartupState) in.readObject();
			this.errorMessage = (String) in.readObject();

			List<ServiceStartupReport> alReports = new ArrayList<ServiceStartupReport>();
			// Number of machines. Each machine's name, state, report count and report JSON strings
			// follow in the order writeExternal wrote them.
			int size = in.readInt();

			if (size > 0) {
				this.machineStates = new HashMap<String, ServiceStartupState>();

				for (int i = 0; i < size; ++i) {
					String machineName = (String) in.readObject();
					ServiceStartupState state = (ServiceStartupState) in.readObject();
					this.machineStates.put(machineName, state);
					int reportCount = in.readInt();

					for (int j = 0; j < reportCount; j++) {
						// Report JSON holds no service or machine, so both come from this object
						// and the enclosing loop.
						ServiceStartupReport report = new ServiceStartupReport(this.serviceName, machineName);
						report.fromJSON(new JSONObject((String) in.readObject()));
						alReports.add(report);
					}
				}
			}
			try {
				// reports stays null when the stream held no reports.
				if (alReports.size() > 0) 
					this.reports = alReports.toArray(new ServiceStartupReport[]{});
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		try {
			out.writeObject(FQServiceName.toJSON(this.serviceName).toString());
			out.writeObject(this.state);
			out.writeObject(this.errorMessage);

			// The count goes first so readExternal knows how many machine blocks to read.
			out.writeInt(this.machineStates.size());
			if (this.machineStates.size() > 0) 
				for (String machine : machineStates.keySet()) {
					out.writeObject(machine);
					out.writeObject(machineStates.get(machine));
					// Reports whose machine is not a key are not written. A report can be written
					// under two keys that differ only in case.
					ServiceStartupReport[] reports = getReports(machine);

					out.writeInt(reports.length);

					for (ServiceStartupReport sReport : reports) 
						out.writeObject(sReport.toJSON().toString());
			}
			
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		
		// Reports take precedence over the error message. A newline is always added.
		if (this.reports != null) {
			for (ServiceStartupReport report : this.reports) 
				sBuilder.append(report.toString());
		} else if (this.errorMessage != null) 
			sBuilder.append(this.errorMessage);

		sBuilder.append("\n");
		return sBuilder.toString();
	}

	/**
	 * Counts states against a fixed total given up front. Unrecognised states, such as UNKNOWN,
	 * still count toward the total without raising any counter.
	 */
	private class StateTally {
		private int failedCount = 0;
		private int startedCount = 0;
		private int erroredCount = 0;
		private int timeoutCount = 0;
		private int canceledCount = 0;
		private int total = 0;

		public StateTally(int total) {
			this.total = total;
		}

		public void add(ServiceStartupState state) {
			if (state == ServiceStartupState.STARTED_WITH_ERRORS) 
				this.erroredCount += 1;

			if (state == ServiceStartupState.FAILED) 
				this.failedCount += 1;

			if (state == ServiceStartupState.STARTED) 
				this.startedCount += 1;

			if (state == ServiceStartupState.TIMEOUT) 
				this.timeoutCount += 1;

			if (state == ServiceStartupState.CANCELED) 
				this.canceledCount += 1;
		}

		/**
		 * Rules apply in order. With total 3, started 1 and failed 2 give STARTED_WITH_ERRORS.
		 * Failed 2 and canceled 1 give FAILED. Timeout 2 and canceled 1 give UNKNOWN.
		 */
		public ServiceStartupState calculate() {
			if (this.startedCount == this.total) 
				return ServiceStartupState.STARTED;

			if (this.failedCount == this.total) 
				return ServiceStartupState.FAILED;

			if (this.timeoutCount == this.total) 
				return ServiceStartupState.TIMEOUT;

			if (this.startedCount > 0 || this.erroredCount > 0) 
				return ServiceStartupState.STARTED_WITH_ERRORS;

			// When this line runs, the started and errored counts are already zero, so it returns
			// FAILED whenever any state failed.
			if (this.failedCount > 0 && this.startedCount == 0 && this.erroredCount == 0) 
				return ServiceStartupState.FAILED;

			return ServiceStartupState.UNKNOWN;
		}
	}
}
