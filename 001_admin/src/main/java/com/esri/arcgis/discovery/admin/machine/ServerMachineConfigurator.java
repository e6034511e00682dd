package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Class that manages the configurations of the ArcGIS Server machine in a multi-machine
 * [Server] site.
 * </p>
 *
 */
public class ServerMachineConfigurator {
	
	public static final String MACHINE_CONFG_FILE = "";
	
	private static final String[] strings;

	// decodes the XOR-masked string table
	static {
		String[] encoded = new String[]{"", "", "", ""};
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
					case 0:
						mask = 112;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 113;
						break;
					case 3:
						mask = 92;
						break;
					default:
						mask = 99;
						break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			strings[n] = new String(chars).intern();
		}
	}
	
	private static Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir()
	);	
	
	/**
	 * Allocates the values for the ServerMachine network ports based
	 * on the port range supplied for this server machine.
	 * 
	 * @param machine
	 * 		The server machine, for which the ports are to be assigned. This
	 * 		assigns the values to the ports of the {@link ServerMachineConfig}
	 * 		supplied and writes the configuration.
	 * @param excludePorts
	 * 		Ports that must not be assigned; may be <code>null</code>.
	 * 
	 * @throws AdminException will be thrown if any error occurs or if a port assigned to the server machine is occupied
	 */
	public static void configure(ServerMachineConfig machine, Set<Integer> excludePorts)
		throws AdminException {
		
		Args.checkForNull(machine);
		
		if(excludePorts == null) {
			excludePorts = new HashSet<Integer>();
		}
		
		try {
			if(!IPUtil.isLocalHost(machine.getMachineName())) {
				throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL.params(machine.getMachineName()).message());
			}
			
			// Determine platform
			machine.setPlatform(IPUtil.getPlatformString());
			
			// Assign a port from the port range to each port that is not yet mapped
			Map<String, Integer> ports = allocatePorts(machine, excludePorts);
			machine.setAllPorts(ports);
			
			// Write this configuration to physical storage for later retrieval
			writeMachineConfig(machine);
		} catch (Exception e) {
			LogCode lc = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(machine.getMachineName());
			logger.log(Level.SEVERE, lc ,e);
			throw new AdminException(lc, e);
		}
	}
	
	/**
	 * Configures the app server for the given machine and writes the
	 * machine configuration.
	 * 
	 * @param config the server machine configuration
	 * @param userName the user name
	 * @param password the password
	 * @throws AdminException
	 */
	public static void initializeAppServer(ServerMachineConfig config, String userName,
			String password) throws AdminException {
		try {
			
			AppServer.getInstance().configure(config, userName, password);
			
			// written after the app server has been configured
			writeMachineConfig(config);
		} catch (Exception e) {
			LogCode lc = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED.params(config.getMachineName());
			logger.log(Level.SEVERE, lc ,e);
			throw new AdminException(lc, e);
		}
	}
	
	/**
	 * Returns the machine configuration value as mapped in a {@link ServerMachineConfig}.
	 * 
	 * @return The machine configuration object. <code>null</code> if none found.
	 * @throws AdminException will be thrown if any error occurs
	 */
	public static ServerMachineConfig getServerMachineConfig()
		throws AdminException {
		
		try {
			return readMachineConfig();
		} catch (FileNotFoundException fe) {
			return null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG,e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
		}
	}
	
	/**
	 * Deletes the machine configuration file.
	 * 
	 * @throws Exception if the file exists but could not be deleted.
	 */
	public static void deleteMachineConfig() throws Exception {
		String machineConfigFile = PathFinder.getEtcDir(true) + File.separator + strings[2];
		File mcFile = new File(machineConfigFile);
		try {
			if (!mcFile.exists())
				return;
			
			if (!mcFile.delete())
				throw new Exception(AgsadminLogCode.DEL_MACHINE_CONF_FAIL.params(machineConfigFile).message());
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Deletes the local certificates folder maintained by this
	 * server machine.
	 */
	public static void deleteLocalCertificatesFolder() throws Exception{
		String localCertFolder = PathFinder.getEtcDir(true) + File.separator + strings[0];
		
		FileUtil.deleteDir(localCertFolder);
	}
	
	/**
	 * Allocates unique ports within a given range of ports to each of the ports
	 * for a given {@link ServerMachineConfig}. Ports already mapped are checked
	 * to be available and not excluded.
	 * 
	 * @param machine the server machine configuration
	 * @param excludePorts ports that must not be assigned
	 * @return the map of port names to ports
	 * @throws Exception if a mapped port is in use or excluded, or if the
	 * upper bound of the port range is reached
	 */
	private static Map<String, Integer> allocatePorts(ServerMachineConfig machine, Set<Integer> excludePorts)
			throws Exception {
		
		Map<String, Integer> allPorts = machine.getAllPorts();
		int start = machine.getPortRangeLowerBound();
		
		Set<String> portNames = ServerMachineConfig.getAllPortNames();
		Iterator<String> iter = portNames.iterator();
		while(iter.hasNext()) {
			String portName = iter.next();
			if(allPorts.containsKey(portName)) {
				int port = allPorts.get(portName);
				if(!IPUtil.isPortAvailable(port) || excludePorts.contains(port)) {
					throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message());
				}
				continue;
			}
			
			boolean done = false;
			while(start <= machine.getPortRangeUpperBound()) {
				if(IPUtil.isPortAvailable(start)
						&& !excludePorts.contains(start)) {
					allPorts.put(portName, start++);
					done = true;
					if(!ServerMachine.earlyExit) {
						break;
					}
				}
				start++;
				
				if(ServerMachine.earlyExit) {
					break;
				}
			};
			if(!done) {
				throw new Exception(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message());
			}
			if(ServerMachine.earlyExit) {
				break;
			}
		}
		
		return allPorts;
	}
	
	public static void writeMachineConfig(ServerMachineConfig machine) throws Exception{

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		.newDocument();
		
		Element e = ServerMachineConfig.toXML(machine, doc);
		doc.appendChild(e);
		
		String etcDir = PathFinder.getEtcDir(true);
		String machineConfigFile = etcDir + File.separator + strings[3];
		XMLUtil.writeXMLDocument(doc, machineConfigFile);
    }

	public static ServerMachineConfig readMachineConfig() throws Exception {
		String etcDir = PathFinder.getEtcDir(true);
		String machineConfigFile = etcDir + File.separator + strings[1];
		try {
			File f = new File(machineConfigFile);
			if (!f.exists()) {
				throw new FileNotFoundException(
						AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(machineConfigFile).message());
			}
		} catch (Exception e) {
			throw e;
		}
		Document doc = XMLUtil.openXMLDocument(machineConfigFile);
		return ServerMachineConfig.xmlToServerMachineConfig(doc.getDocumentElement());
	}
}
