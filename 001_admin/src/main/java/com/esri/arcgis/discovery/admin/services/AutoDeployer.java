/*
 * Deploys the folders, services and metrics described by files in a deployment directory onto the
 * current site. deploy reads folder definitions from an XML file and appends the root folder. For
 * each folder it reads a services XML file, after replacing path placeholders with the site's
 * registered directories, and turns it into Service objects. Each service is merged with any
 * matching service already on the site, given a cluster that exists, created or started, and given
 * item info taken from a properties resource bundle or from its own definition. Metric JSON files
 * in a subdirectory are then stored in the config store.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoDeployer {
	public static final String FOLDERS_FILE = "";
	public static final String SERVICES_FILE_PREFIX = "";
	public static final String SERVICES_FILE_SUFFIX = "";
	public static final String METRICS_DIR = "";
	public static final String AGSSERVER = "";
	public static final String OUTPUT_DIR = "";
	public static final String VIRTUAL_OUTPUT_DIR = "";
	public static final String JOBS_DIR = "";
	public static final String VIRTUAL_JOBS_DIR = "";
	public static final String INDEX_DIR = "";
	public static final String CACHE_DIR = "";
	public static final String VIRTUAL_CACHE_DIR = "";
	public static final String SUBS_PROP_PREFIX = "";
	public static final String SUBS_PROP_SUFFIX = "";

	/**
	 * Root directory against which the folders file, services files, thumbnails, metrics directory
	 * and the properties bundle file are all resolved.
	 */
	private String deployDir = null;

	/**
	 * Logs at debug level the exceptions that are caught here and turned into null or skipped
	 * results.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	// resource bundle with folder and service descriptions
	private static ResourceBundle resourceBundle;

	// string table, stored XOR-encoded
	private static final String[] STRINGS;

	static {
		// The table is decoded once when the class loads, so every later STRINGS[n] lookup reads
		// plain text.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "" };
		// The key repeats every five characters, so character 6 is combined with key[1] and
		// character 10 with key[0].
		int[] key = { 120, 14, 35, 60, 93 };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i], key);
		}
		STRINGS = decoded;
		resourceBundle = null;
	}

	/**
	 * Each character is XORed with key[i % key.length]; applying the same key again gives back the
	 * input, because XOR is its own inverse. The result is interned, so equal decoded strings
	 * share one instance.
	 */
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * deployDir must be assigned before the bundle is loaded, because ResourceControl.newBundle
	 * reads it to locate the bundle file.
	 */
	public AutoDeployer(String autoDeployDir) {
		Args.checkForNull(new Object[] { autoDeployDir });

		// save deployment dir
		this.deployDir = autoDeployDir;

		// init resource bundle
		String rbFilepath = autoDeployDir + File.separator + STRINGS[28];
		// The bundle is stored in a static field, so building another AutoDeployer replaces the
		// bundle that all instances use.
		resourceBundle = getResourceBundle(rbFilepath);
	}

	/**
	 * Returns one FQServiceName for each service processed, whether it was created, edited or only
	 * started. clusterName is the fallback cluster for services whose own cluster does not exist.
	 * Any exception is logged and rethrown wrapped in an AdminException.
	 */
	public List<FQServiceName> deploy(String clusterName) throws AdminException {
		InputStream inputStream = null;
		try {
			AdminOperationContext adminOperationContext = AdminOperationContextManager
					.getContext();
			if (adminOperationContext != null) {
				// The option is set only when an operation context is bound to the current call;
				// without one this step is skipped.
				adminOperationContext.setOption(STRINGS[16], STRINGS[18]);
			}

			String prevRuntimeFolderName = null;
			String prevGeometryServiceName = null;
			Service prevGeometryService = null;

			// The scan visits every folder and keeps the last GeometryServer service it sees, so a
			// later match overwrites an earlier one.
			ConfigStore cs = SiteManager.getInstance().getConfigStore();
			Folder folders[] = cs.getAllFolders();

			// remember the last geometry service already present on the site
			for (Folder folder : folders) {
				Service prevServices[] = cs.getAllServices(folder.getName());

				for (Service prevService : prevServices) {
					if (prevService.getType().equals(GISServiceTypes.GeometryServer.toString())) {
						prevRuntimeFolderName = folder.getName();
						prevGeometryServiceName = prevService.getName();
						prevGeometryService = prevService;
					}
				}
			}

			List<FQServiceName> createdServices = new ArrayList<FQServiceName>();
			ServiceManager sm = SiteManager.getInstance().getServiceManager();

			// The root folder comes from the service manager rather than the folders file and is
			// added last, so root-level services are processed after all named folders.
			List<Folder> foldersToDeploy = new ArrayList<Folder>(Arrays.asList(loadFolders()));

			Folder rootFolder = sm.getFolder("");
			foldersToDeploy.add(rootFolder);

			for (Folder folder : foldersToDeploy) {
				String folderName = folder.getName();

				// create folder - if it does not exist already
				if (sm.getFolder(folderName) == null) {
					// A folder is created only when missing, so deploying over a site that already
					// has the folder keeps it as it is.
					sm.createFolder(folder);
				}

				// load services for this folder
				Map<String, Service> servicesMap = loadServices(folder.getName());

				// process services
				for (Service service : servicesMap.values()) {
					// Remains null for a new service; it later decides between create and start
					// and whether item info may come from the resource bundle.
					Service existingService = null;

					String serviceFolderName = folder.getName();
					String serviceName = service.getName();
					String serviceTypeName = service.getType();

					// existing local instance of this service?
					if (serviceTypeName.equals(GISServiceTypes.GeometryServer.toString())) {
						// A geometry service matches any geometry service already on the site, in
						// whatever folder and under whatever name, and later calls then use that
						// existing service's folder and name.
						if (prevGeometryService != null) {
							existingService = prevGeometryService;
							serviceFolderName = prevRuntimeFolderName;
							serviceName = prevGeometryServiceName;
						}
					} else {
						// Every other type matches only a service with the same folder, name and
						// type.
						existingService = sm.getService(serviceFolderName, serviceName, serviceTypeName);
					}

					// merge with existing local instance
					if (existingService != null) {
						// load item info
						Map<?, ?> previousItemInfoMap = ServiceItemInfo
								.toMap(SiteManager.getInstance().getServiceManager()
										.getServiceItemInfo(serviceFolderName, serviceName, service.getType()));

						// take over item info of the existing service
						existingService.setItemInfoDescription(
								(String) previousItemInfoMap.get(STRINGS[19]));
						existingService.setItemInfoSummary(
								(String) previousItemInfoMap.get(STRINGS[17]));
						String previousTags = (String) previousItemInfoMap.get(STRINGS[23]);
						if (previousTags != null) {
							existingService.setItemInfoTags(Arrays.asList(previousTags.split("")));
						}
						existingService.setItemInfoAccessInformation(
								(String) previousItemInfoMap.get(STRINGS[24]));
						existingService.setItemInfoThumbnailFile(
								(String) previousItemInfoMap.get(STRINGS[21]));

						// merge with in memory instance
						service.mergeServiceProperties(existingService);
						// Taking the existing cluster name lets resolveClusterName keep the
						// service on its current cluster when that cluster still exists.
						service.setClusterName(existingService.getClusterName());

						// modify in place for this service type
						if (service.getType().equalsIgnoreCase(STRINGS[25])) {
							service.setClusterName(
									resolveClusterName(service.getClusterName(), clusterName));

							sm.editService(serviceFolderName, service);
						} else {
							// delete and create new
							List<FQServiceName> servicesToDel = new ArrayList<FQServiceName>();
							servicesToDel.add(
									new FQServiceName(serviceFolderName, serviceName, serviceTypeName));

							sm.deleteServicesEx(servicesToDel, false);
						}
					}

					// update cluster name with a valid cluster name
					service.setClusterName(resolveClusterName(service.getClusterName(), clusterName));

					// update managed services' pooling properties, if any
					if (service.isManagedServiceAvailable()) {
						// Pooling settings are copied onto the named services found in this
						// folder's map; names that are not in the map are ignored. Changes go to
						// the Service objects in servicesMap, which the loop processes in file
						// order.
						JSONArray managedServices = service.getManagedServices();
						for (int i = 0; i < managedServices.length(); i++) {
							String managedServiceName = managedServices.getString(i);
							if (servicesMap.containsKey(managedServiceName)) {
								Service managedService = servicesMap.get(managedServiceName);

								managedService
										.setMaxInstancesPerNode(service.getMaxInstancesPerNode());
								managedService
										.setMinInstancesPerNode(service.getMinInstancesPerNode());
								managedService.setMaxWaitTime(service.getMaxWaitTime());
								managedService.setMaxIdleTime(service.getMaxIdleTime());
								managedService.setMaxUsageTime(service.getMaxUsageTime());
							}
						}
					}

					// create new service instance
					boolean setState = (service.getConfiguredState() == State.STARTED);
					// For this type an existing service is neither recreated nor edited: it is
					// started only when setState is true, and created only when absent.
					if (service.getType().equalsIgnoreCase(STRINGS[26])) {
						// for this service type an existing service is kept and only started
						if (existingService == null) {
							sm.createService(serviceFolderName, service, setState);
						} else if (setState) {
							List<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
							servicesToStart.add(new FQServiceName(serviceFolderName, serviceName,
									serviceTypeName));

							sm.startServices(servicesToStart);
						}
					} else {
						sm.createService(serviceFolderName, service, setState);
					}
					// add to created services
					createdServices
							.add(new FQServiceName(serviceFolderName, serviceName, serviceTypeName));

					// update item info
					String itemInfo = buildItemInfo(serviceFolderName, service, existingService);
					// The item info JSON is wrapped in a ServiceItemInfo so that thumbnail data
					// can be attached before the update.
					if (itemInfo != null) {
						ServiceItemInfo sii = new ServiceItemInfo(itemInfo);

						String itemInfoThumbnailFileName = service.getItemInfoThumbnailFile();
						/*
						 * If a thumbnail file is specified, set it in thumbnail
						 * filename property of item info and if it exists as
						 * well, also set it on ServiceItemInfo.
						 */
						if (itemInfoThumbnailFileName != null) {
							// The configured name is stored first; when the image file exists, it
							// is replaced by the name of that file.
							sii.setThumbnailFilename(itemInfoThumbnailFileName);

							// thumbnail location
							String resolvedPath = deployDir + File.separator
									+ STRINGS[20] + File.separator + service.getName()
									+ "" + service.getType() + File.separator
									+ new File(itemInfoThumbnailFileName).getName();
							// Only the last part of the configured thumbnail path is used, so a
							// value such as img/thumb.png resolves to thumb.png inside the
							// service's own subdirectory.
							File imageFile = new File(resolvedPath);
							if (imageFile.exists()) {
								inputStream = new FileInputStream(imageFile);
								sii.setThumbnailData(inputStream);
								sii.setThumbnailFilename(imageFile.getName());
							}
						}

						sm.updateServiceItemInfo(serviceFolderName, service.getName(),
								service.getType(), sii);

						// The stream is closed once the update has read it; the finally block
						// closes it again on the error path.
						if (inputStream != null)
							inputStream.close();
					}
				}
			}

			// publish metrics from the metrics directory, if present
			String etcDeployMetricsDir = deployDir + File.separator + STRINGS[22];
			// Metrics are stored only when the path exists and is a directory; each parsed metric
			// is written with putMetric.
			File metricsRepository = new File(etcDeployMetricsDir);
			if (metricsRepository.exists() && metricsRepository.isDirectory()) {
				Metric[] metrics = getAllMetrics(etcDeployMetricsDir);
				for (Metric metric : metrics) {
					cs.putMetric(metric);
				}
			}

			// all ok
			return createdServices;
		} catch (Exception exp) {
			// The exception is logged before wrapping, so the original cause also shows up in the
			// debug log.
			logger.debug(exp);
			throw new AdminException(exp);
		} finally {
			// close input stream, if any
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException ioExp) {
				}
		}
	}

	/**
	 * Reads each file accepted by SuffixFilter as a single metric JSON document. File.list returns
	 * null when the directory is missing or unreadable, which gives an empty array. Empty files
	 * and files that fail to parse are skipped, but an error while reading a file aborts the call
	 * with an AdminException.
	 */
	public Metric[] getAllMetrics(String _metricsStoreDirPath) throws AdminException {

		try {

			ArrayList<Metric> aList = new ArrayList<Metric>();

			File metricsDir = new File(_metricsStoreDirPath);
			// The filter only checks the name suffix; subdirectories whose names match are passed
			// to the reader as well.
			String[] metricsFilePaths = metricsDir.list(new SuffixFilter());
			if (metricsFilePaths != null) {
				for (String path : metricsFilePaths) {
					// one metric json per file
					String metricsJSON = FileUtil
							.readFileAsString(_metricsStoreDirPath + File.separator + path);
					try {
						// Parse errors are caught per file, so one bad file does not stop the
						// others from loading.
						if (metricsJSON != null && !metricsJSON.isEmpty()) {
							Metric metric = Metric.fromJSONString(metricsJSON);
							aList.add(metric);
						}
					} catch (Exception showstopper) {
						// skip metrics that cannot be parsed and continue with the others
					}
				}
			}

			return aList.toArray(new Metric[0]);

		} catch (Exception showstopper) {
			throw new AdminException(showstopper);
		}

	}

	/*
	 * Picks a cluster name for a service: 1. the requested name if such a
	 * cluster exists, 2. else the default name if such a cluster exists, 3.
	 * else the name of the first cluster found, 4. else the default name.
	 */
	private String resolveClusterName(String yamlName, String defaultName) throws Exception {
		// Example: requested A is absent, default B is absent, and the site has clusters C and D,
		// so C is returned.
		ClusterManager cm = SiteManager.getInstance().getClusterManager();

		// case 1 - requested name
		if (cm.getCluster(yamlName) != null) {
			return yamlName;
		}
		// case 2 - default name
		else if (cm.getCluster(defaultName) != null) {
			return defaultName;
		}
		// case 3
		else {
			// The first cluster in the order the cluster manager returns them is used.
			Cluster[] clusters = cm.getAllClusters();
			if (clusters != null && clusters.length > 0) {
				return clusters[0].getClusterInfo().getClusterName();
			}

			// case 4
			else {
				// Reached only when the site has no clusters at all, so the returned name may not
				// match any existing cluster.
				return defaultName;
			}
		}
	}

	// ==================== private members ==========================

	private Folder[] loadFolders() throws Exception {
		// Returns an empty array when the folders file is missing, cannot be opened as XML, or the
		// query yields no node list, so deploy then handles only the root folder.
		Folder[] result = new Folder[] {};

		String foldersFilePath = deployDir + File.separator + STRINGS[15];

		// do we have a folders file
		File foldersFile = new File(foldersFilePath);
		if (!foldersFile.exists()) {
			return result;
		}

		// open as XML document
		Document xmlDoc = XMLUtil.openXMLDocument(foldersFilePath);
		// openXMLDocument returning null is treated as "no folders" rather than as an error.
		if (xmlDoc == null) {
			return result;
		}

		// use xpath to get folders as node list
		XPathQueryBuilder xpathQuery = new XPathQueryBuilder(
				XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		// The two elements make a parent/child path that is matched at any depth in the document.
		xpathQuery.addElement(STRINGS[11]);
		xpathQuery.addElement(STRINGS[14]);

		Object nodeElement = XMLUtil.runXPathQuery(xpathQuery.toXPath(),
				xmlDoc, XPathConstants.NODESET);
		// Runs the query as a NODESET query; any other result type is treated as empty.
		if ((nodeElement == null) || !(nodeElement instanceof NodeList)) {
			return result;
		}

		// convert to array of folders
		NodeList nodeList = (NodeList) nodeElement;

		// instantiate result
		result = new Folder[nodeList.getLength()];

		// translate each xml folder to internal Folder instance
		for (int i = 0; i < nodeList.getLength(); i++) {
			// Every matched node is cast to Element, so the query must select element nodes only.
			Element folderElement = (Element) nodeList.item(i);

			// deserialize
			result[i] = XMLSerializer.xmlToFolder(folderElement);

			// look up description if resource bundle is available
			if (resourceBundle != null) {
				// resource bundle key
				String keyStr = STRINGS[12] + result[i].getName() + STRINGS[13];
				// The key is a prefix, the folder name and a suffix; a description is set only
				// when the key exists, otherwise the folder keeps the description it was given in
				// the XML.
				String description = resourceBundle.containsKey(keyStr) ? resourceBundle.getString(keyStr) : null;
				if (description != null) {
					result[i].setDescription(description);
				}
			}
		}

		// all ok
		return result;
	}

	/**
	 * Returns the folder's services keyed by name in file order. A missing file, unparsable XML or
	 * an empty query result gives an empty map. When two services share a name, the later one
	 * replaces the earlier value but keeps the earlier position in the map.
	 */
	private Map<String, Service> loadServices(String folderName) throws Exception {
		Map<String, Service> result = null;

		String servicesFilePath = getServicesFilePath(folderName);

		// do we have a services file
		File servicesFile = new File(servicesFilePath);
		// Without a services file the folder is still created by deploy, just with no services.
		if (!servicesFile.exists()) {
			return new LinkedHashMap<String, Service>();
		}

		// read services file as string
		String servicesFileStr = FileUtil.readFileAsString(servicesFilePath);

		// replace all paths registered with server
		servicesFileStr = replacePathVariables(servicesFileStr);

		// open as XML document
		Document xmlDoc = XMLUtil.openXMLDocument(StreamUtil.convertToStream(servicesFileStr));
		// Parsing happens after placeholder substitution, so the real directory paths end up
		// inside the XML values.
		if (xmlDoc == null) {
			return new LinkedHashMap<String, Service>();
		}

		// get services as node list
		XPathQueryBuilder xpathQuery = new XPathQueryBuilder(
				XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		// Same any-depth parent/child query pattern as for folders.
		xpathQuery.addElement(STRINGS[43]);
		xpathQuery.addElement(STRINGS[42]);

		Object nodeElement = XMLUtil.runXPathQuery(xpathQuery.toXPath(),
				xmlDoc, XPathConstants.NODESET);
		if ((nodeElement == null) || !(nodeElement instanceof NodeList)) {
			return new LinkedHashMap<String, Service>();
		}

		// service elements
		NodeList nodeList = (NodeList) nodeElement;

		// instantiate result
		result = new LinkedHashMap<String, Service>();

		// translate each xml service element to internal service instance
		for (int i = 0; i < nodeList.getLength(); i++) {
			// The element is turned into a Service by XMLSerializer before any description from
			// the bundle is applied.
			Element serviceElement = (Element) nodeList.item(i);

			// create service instance
			Service service = XMLSerializer.xmlToService(serviceElement);

			// look up description
			if (resourceBundle != null) {
				String description = lookupDescription(folderName, service.getName());
				// An empty bundle value is ignored, so the description from the XML is kept.
				if ((description != null) && (description.length() > 0)) {
					service.setDescription(description);
				}
			}

			// put it to result map
			result.put(service.getName(), service);
		}

		// all ok
		return result;
	}

	/**
	 * Builds a key from a prefix, an optional folder part, the service name and a suffix. For the
	 * root folder (null or empty name) the folder part is left out. A missing key throws
	 * MissingResourceException, which is caught, logged and returned as null.
	 */
	private String lookupDescription(String folderName, String serviceName) {
		try {
			String folderNamePrefix;
			if ((folderName == null) || folderName.equals("")) {
				folderNamePrefix = "";
			} else {
				folderNamePrefix = folderName + "";
			}

			StringBuilder sb = new StringBuilder().append(STRINGS[2])
					.append(folderNamePrefix).append(serviceName).append("");

			String propertyKey = sb.toString() + STRINGS[1];

			// getString either returns the stored value or throws; it does not return null for a
			// missing key.
			return resourceBundle.getString(propertyKey);
		} catch (
		// getString throws the runtime MissingResourceException for absent keys
		Exception mrExp) {

			// log
			logger.debug(mrExp.getLocalizedMessage());

			return null;
		}
	}

	/**
	 * String.replace swaps every occurrence of a placeholder. The home directory is substituted
	 * first, then the output, jobs, index and cache directories, each with its physical path and,
	 * where one exists, its virtual path.
	 */
	private String replacePathVariables(String servicesFileStr) throws Exception {
		if (servicesFileStr.contains(STRINGS[46])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[46], PathFinder.getArcGISHomeDir());
		}

		// The directory lookups run whether or not the file contains the matching placeholder, so
		// a site missing any of these directory types fails every services file.
		ServerDirectory outputDirectory = getOutputDirectory();

		// The contains checks only skip work; replace would leave the string unchanged anyway.
		if (servicesFileStr.contains(STRINGS[48])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[48], outputDirectory.getDirectoryPath());
		}

		if (servicesFileStr.contains(STRINGS[45])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[45],
					outputDirectory.getVirtualPath());
		}

		ServerDirectory jobsDirectory = getJobsDirectory();

		if (servicesFileStr.contains(STRINGS[50])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[50], jobsDirectory.getDirectoryPath());
		}

		if (servicesFileStr.contains(STRINGS[49])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[49],
					jobsDirectory.getVirtualPath());
		}

		ServerDirectory indexDirectory = getIndexDirectory();

		if (servicesFileStr.contains(STRINGS[44])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[44], indexDirectory.getDirectoryPath());
		}

		ServerDirectory cacheDirectory = getCacheDirectory();

		if (servicesFileStr.contains(STRINGS[51])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[51], cacheDirectory.getDirectoryPath());
		}

		if (servicesFileStr.contains(STRINGS[47])) {
			servicesFileStr = servicesFileStr.replace(STRINGS[47],
					cacheDirectory.getVirtualPath());
		}
		// The returned string is parsed as XML, so substituted paths must not break the XML
		// markup.
		return servicesFileStr;
	}

	/**
	 * Returns the first registered cache directory; with none registered it throws, which aborts
	 * deploy with an AdminException.
	 */
	private ServerDirectory getCacheDirectory() throws Exception {
		ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager()
				.getAllDirectories(ServerDirectoryType.CACHE);
		if (dirs.length == 0) {
			throw new Exception(STRINGS[29]);
		} else {
			return dirs[0];
		}
	}

	/**
	 * Same rule as the cache lookup, for the index directory.
	 */
	private ServerDirectory getIndexDirectory() throws Exception {
		ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager()
				.getAllDirectories(ServerDirectoryType.INDEX);
		if (dirs.length == 0) {
			throw new Exception(STRINGS[0]);
		} else {
			return dirs[0];
		}
	}

	/**
	 * Same rule as the cache lookup, for the output directory.
	 */
	private ServerDirectory getOutputDirectory() throws Exception {
		ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager()
				.getAllDirectories(ServerDirectoryType.OUTPUT);
		if (dirs.length == 0) {
			throw new Exception(STRINGS[27]);
		} else {
			return dirs[0];
		}
	}

	/**
	 * Same rule as the cache lookup, for the jobs directory.
	 */
	private ServerDirectory getJobsDirectory() throws Exception {
		ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager()
				.getAllDirectories(ServerDirectoryType.JOBS);
		if (dirs.length == 0) {
			throw new Exception(STRINGS[3]);
		} else {
			return dirs[0];
		}
	}

	/**
	 * The path is deployDir, a file name prefix, an optional folder part and a suffix; a blank
	 * folder name selects the root folder's file.
	 */
	private String getServicesFilePath(String folderName) throws Exception {
		StringBuilder sb = new StringBuilder();

		if (isBlank(folderName)) {
			sb.append("");
		} else {
			sb.append("").append(folderName).append("");
		}
		return deployDir + File.separator + STRINGS[10] + sb.toString()
				+ STRINGS[9];
	}

	/**
	 * Null and zero-length names are blank; the root folder is passed here by name.
	 */
	private boolean isBlank(String str) {
		return ((str == null) || (str.length() == 0) || str
				.equalsIgnoreCase(""));
	}

	/**
	 * Builds item info JSON from bundle keys that share one base key for this folder and service.
	 * Reading the description, summary or tag key throws when that key is absent, and the method
	 * then returns null, so buildItemInfo falls back to the service's own definition. A missing
	 * bundle also returns null.
	 */
	public String getItemInfoFromResourceBundle(String folder, Service service) {
		try {
			if (resourceBundle == null)
				return null;

			String folderNamePrefix;
			if ((folder == null) || folder.equals("")) {
				folderNamePrefix = "";
			} else {
				folderNamePrefix = folder + "";
			}

			StringBuilder sb = new StringBuilder().append(STRINGS[39]).append(folderNamePrefix)
					.append(service.getName()).append("").append(STRINGS[40]);

			String propertyKeyBase = sb.toString();

			JSONObject result = new JSONObject();

			String property = propertyKeyBase + STRINGS[33];
			// An empty description value falls back to the service description.
			String description = resourceBundle.getString(property);
			if (description == null || description.length() == 0) {
				description = service.getDescription();
			}
			result.putOpt(STRINGS[38], description);

			property = propertyKeyBase + STRINGS[34];
			String summary = resourceBundle.getString(property);
			// An empty summary also falls back to the service description, not to a separate
			// summary.
			if (summary == null || summary.length() == 0) {
				summary = service.getDescription();
			}
			result.putOpt(STRINGS[30], summary);

			property = propertyKeyBase + STRINGS[32];
			String taglist = resourceBundle.getString(property);
			// Tags from the bundle are split into separate JSON array entries.
			if ((taglist != null) && (taglist.length() > 0)) {
				String tags[] = taglist.split("");
				if ((tags != null) && (tags.length > 0)) {
					JSONArray jsonArray = new JSONArray();
					for (String tag : tags) {
						jsonArray.put(tag);
					}
					result.put(STRINGS[31], jsonArray);
				}
			} else {
				// With an empty bundle tag value, the service's own tags are used under another
				// key, preceded by one entry built from the service name; with no own tags, no tag
				// entry is written.
				List<String> itemInfoTags = service.getItemInfoTags();

				if ((itemInfoTags != null) && itemInfoTags.size() > 0) {
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(service.getName() + STRINGS[35]);
					for (String tag : itemInfoTags) {
						jsonArray.put(tag);
					}
					result.put(STRINGS[37], jsonArray);
				}
			}

			String thumbnailFilename = service.getItemInfoThumbnailFile();
			result.putOpt(STRINGS[36], thumbnailFilename);

			// The JSON is returned as a string and parsed again by ServiceItemInfo in deploy.
			return result.toString();
		} catch (
		// getString throws the runtime MissingResourceException for absent keys
		Exception mrExp) {

			// log
			logger.debug(mrExp.getLocalizedMessage());

			return null;
		}
	}

	/**
	 * The bundle is consulted only for new services; a matched service already carries the item
	 * info copied from the site during the merge in deploy.
	 */
	private String buildItemInfo(String folderName, Service service, Service existingService) {
		// attempt loading item info from the resource bundle
		if (existingService == null) {
			String itemInfo = getItemInfoFromResourceBundle(folderName, service);
			if (itemInfo != null)
				return itemInfo;
		}

		// build from the service definition
		JSONObject result = new JSONObject();

		// A missing or empty item info description falls back to the plain service description.
		String description = service.getItemInfoDescription();
		if (description == null || description.length() == 0) {
			description = service.getDescription();
		}
		result.putOpt(STRINGS[8], description);

		// The summary falls back to the service description in the same way.
		String summary = service.getItemInfoSummary();
		if (summary == null || summary.length() == 0) {
			summary = service.getDescription();
		}
		result.putOpt(STRINGS[4], summary);

		List<String> itemInfoTags = service.getItemInfoTags();

		JSONArray jsonArray = new JSONArray();
		// When the service has no tags, a single tag is made from the service name and a fixed
		// suffix, so the tags array is never empty.
		if ((itemInfoTags != null) && itemInfoTags.size() > 0) {
			for (String tag : itemInfoTags) {
				jsonArray.put(tag);
			}
		} else {
			jsonArray.put(service.getName() + STRINGS[7]);
		}
		result.put(STRINGS[6], jsonArray);

		String thumbnailFilename = service.getItemInfoThumbnailFile();
		result.putOpt(STRINGS[5], thumbnailFilename);

		// A non-null string is returned on every path of this method.
		return result.toString();
	}

	/**
	 * Returns null when getBundle finds no bundle, which turns off all bundle-based descriptions
	 * and item info.
	 */
	public ResourceBundle getResourceBundle(String filepath) {
		try {
			// The custom Control decides how the bundle file is found and read.
			return ResourceBundle.getBundle(STRINGS[41], new ResourceControl());
		} catch (
		// getBundle throws the runtime MissingResourceException
		Exception mrExp) {

			// log
			logger.debug(mrExp.getLocalizedMessage());

			return null;
		}
	}

	/**
	 * An inner class rather than a static one, so newBundle can read the enclosing instance's
	 * deployDir.
	 */
	public class ResourceControl extends ResourceBundle.Control {
		private static final String[] CONTROL_STRINGS;

		static {
			String[] encoded = { "", "", "" };
			int[] key = { 46, 4, 4, 79, 93 };
			String[] decoded = new String[encoded.length];
			for (int i = 0; i < encoded.length; i++) {
				decoded[i] = decode(encoded[i], key);
			}
			CONTROL_STRINGS = decoded;
		}

		/**
		 * Handles only the format equal to CONTROL_STRINGS[0]; returning null for other formats
		 * makes getBundle try the next format or candidate.
		 */
		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
				boolean reload) throws IllegalAccessException, InstantiationException, IOException {
			if (!format.equals(CONTROL_STRINGS[0])) {
				return null;
			}

			// toBundleName adds the locale suffix, for example base name a.b.msgs with French
			// locale gives a.b.msgs_fr.
			String bundleName = toBundleName(baseName, locale);
			PropertyResourceBundle bundle = null;

			// keep only the last part of a dotted bundle name
			int lastDot = bundleName.lastIndexOf('.');
			// Keeps the text after the last dot, so a.b.msgs_fr becomes msgs_fr and the file is
			// looked up at the top of deployDir.
			if (lastDot != -1) {
				bundleName = bundleName.substring(lastDot + 1);
			}

			// the bundle file is read from the deployment directory
			String resourceName = toResourceName(bundleName, CONTROL_STRINGS[2]);
			InputStreamReader reader = null;
			FileInputStream stream = null;
			try {
				// The resource name is resolved against deployDir rather than the class path.
				File file = new File(deployDir, resourceName);
				// When no such file exists, bundle stays null, so getBundle moves on to the next
				// candidate locale.
				if (file.isFile()) {
					stream = new FileInputStream(file);
					// The properties file is decoded with the charset named in CONTROL_STRINGS[1]
					// rather than the PropertyResourceBundle default for streams.
					reader = new InputStreamReader(stream, Charset.forName(CONTROL_STRINGS[1]));
					bundle = new PropertyResourceBundle(reader);
				}
			} finally {
				try {
					reader.close();
					stream.close();
				} catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
				}
			}
			// A non-null bundle ends the search for this candidate in getBundle.
			return bundle;
		}
	}

	/**
	 * Selects the metric files in the metrics directory for getAllMetrics.
	 */
	private class SuffixFilter implements FilenameFilter {

		/**
		 * The suffix is decoded once with its own five-value key through the same decode routine.
		 */
		private static final String SUFFIX = decode("", new int[] { 106, 88, 100, 44, 93 });

		@Override
		public boolean accept(File parentDir, String filename) {
			// The file name is lowercased before the suffix test.
			if (filename.toLowerCase().endsWith(SUFFIX))
				return true;
			return false;
		}
	}
}
