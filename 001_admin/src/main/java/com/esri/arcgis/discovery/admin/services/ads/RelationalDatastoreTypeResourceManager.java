/*
 * Manages relational datastore types: their records and archives in the ConfigStore, a manifest of
 * supported types read from the server home directory, and the library files each type installs on
 * every machine of the site. Registration stores the uploaded archive and installs it locally by
 * unzipping it from the store and copying matching files into the relational types directory. It
 * then runs the same local step on every other machine through AdminClient tasks in parallel, and
 * only after that persists the type record. Unregistration appends the library paths to the
 * unregistered driver file on each machine, then removes the record and the archive. The singleton
 * keeps configStore, siteManager and logger in static fields, so initialize or refresh must run
 * before any method that reaches the store or the uploads manager.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class RelationalDatastoreTypeResourceManager implements ResourceManager {

  /**
   * Fixed strings (keys, file suffixes and messages) read by index throughout the class; changing
   * one entry changes every place that reads that index.
   */
  private final static String[] lookupStrings;
  static {
    String[] s = new String[30];
    s[0] = "".intern();
    s[1] = "".intern();
    s[2] = "".intern();
    s[3] = "".intern();
    s[4] = "".intern();
    s[5] = "".intern();
    s[6] = "".intern();
    s[7] = "".intern();
    s[8] = "".intern();
    s[9] = "".intern();
    s[10] = "".intern();
    s[11] = "".intern();
    s[12] = "".intern();
    s[13] = "".intern();
    s[14] = "".intern();
    s[15] = "".intern();
    s[16] = "".intern();
    s[17] = "".intern();
    s[18] = "".intern();
    s[19] = "".intern();
    s[20] = "".intern();
    s[21] = "".intern();
    s[22] = "".intern();
    s[23] = "".intern();
    s[24] = "".intern();
    s[25] = "".intern();
    s[26] = "".intern();
    s[27] = "".intern();
    s[28] = "".intern();
    s[29] = "".intern();
    lookupStrings = s;
  }

  public final static String RDT = "";
  public final static String CONFIG_FILE_PATH  = "";
  /**
   * Static, yet written through this in initialize and refresh, so every caller sees the most
   * recent value; they stay null until one of those runs, and any store call made before then
   * fails with a NullPointerException.
   */
  private static ConfigStore configStore = null;
  private static SiteManager siteManager = null;
  private static Logger logger = null;

  /**
   * Holder idiom: the JVM initializes this nested class on the first getInstance call, so exactly
   * one instance is built lazily and thread-safely without explicit locking.
   */
  private static class InstanceHolder {
    private static final RelationalDatastoreTypeResourceManager INSTANCE = new  RelationalDatastoreTypeResourceManager();
  }

  public static RelationalDatastoreTypeResourceManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private String manifestPath = null;
  /**
   * Manifest entries keyed by the name field of each entry, filled once by the constructor and
   * only read afterwards.
   */
  private HashMap<String, JSONObject> supportedTypes = null;

  /**
   * Also creates the shared static logger that the nested tasks and every method use.
   */
  private RelationalDatastoreTypeResourceManager() {
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    supportedTypes = new HashMap<String, JSONObject>();
    // Any failure while locating or reading the manifest is swallowed, so the manager is still
    // built; supportedTypes then holds only the entries added before the failure, possibly none.
    try {
      manifestPath = DCUtil.getArcGISServerHomeDir() + lookupStrings[5] +
          File.separator + lookupStrings[6];
      loadSupportedTypes();
    } catch (Exception ignore) {
    }
  }

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    this.configStore = configStore;
    this.siteManager = siteManager;
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    this.configStore = configStore;
    // Unlike initialize, the site manager is taken from the SiteManager singleton rather than from
    // a parameter.
    this.siteManager = SiteManager.getInstance();
  }

  @Override
  public void cleanup() throws AdminException {
  }

  @Override
  public ConfigStore getConfigStore() {
    return this.configStore;
  }

  /**
   * Get the RDT with the specified typeId
   *
   * @param typeId
   * @return
   * @throws AdminException
   */
  public RelationalDatastoreType getRegisteredRelationalDatastoreType(String typeId)
      throws AdminException {
    // Returns whatever the store returns; the callers below treat null as not registered.
    return configStore.getRelationalDatastoreType(typeId);
  }

  /**
   * Get All registered RDT
   *
   * @return
   * @throws AdminException
   */
  public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes() throws AdminException {
    RelationalDatastoreType[] rdts = null;
    try {
      rdts = configStore.getAllRelationalDatastoreTypes();
    } catch (Exception e) {
      // The same exception is rethrown after logging; because the method declares only
      // AdminException, only that type or an unchecked exception can reach this point.
      logger.log(Level.WARNING, AgsadminLogCode.DATA_ITEM_NOT_FOUND, new String[] {lookupStrings[15]});
      throw e;
    }
    return rdts;
  }

  /**
   * Returns true if there are registered rdts
   *
   * @return
   * @throws AdminException
   */
  public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException {
    RelationalDatastoreType[] rdts = getRegisteredRelationalDatastoreTypes();
    // A null or empty array both count as having no registered types.
    return (rdts != null && rdts.length != 0);
  }

  /**
   * Removes the registered RDT with the specified typeId
   *
   * @param typeId
   * @throws AdminException
   */
  public void removeRelationalDatastoreType(String typeId) throws AdminException {
    configStore.removeRelationalDatastoreType(typeId);
  }

  /**
   * Persists the RDT in the config store
   *
   * @param rdType
   * @throws AdminException
   */
  public void putRelationalDatastoreType(RelationalDatastoreType rdType) throws AdminException {
    configStore.putRelationalDatastoreType(rdType);
  }

  /**
   * Puts an rdt archive into the config store
   *
   * @param rdType
   * @param pathOnServer
   * @throws AdminException
   * @throws IOException
   */
  public void putRelationalDatastoreTypeArchive(RelationalDatastoreType rdType, String pathOnServer) throws AdminException, IOException {
    // The stream is closed in the finally block even when the store call fails; the store key is
    // the type id plus the suffix at lookupStrings[1].
    InputStream fis = new FileInputStream(pathOnServer);
    try {
      configStore.putRelationalDatastoreTypeFile(rdType.getId() + lookupStrings[1], fis);
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
  }

  /**
   * Removes an rdt archive from the config store
   *
   * @param rdtId
   * @throws AdminException
   */
  public void removeRelationalDatastoreTypeArchive(String rdtId) throws AdminException {
    // The archive is found only if the suffix at lookupStrings[7] equals the one used when the
    // archive was stored in putRelationalDatastoreTypeArchive.
    configStore.removeRelationalDatastoreTypeFile(rdtId + lookupStrings[7]);
  }

  /**
   * Return true if a particular user parameter is defined for a registered RDT
   *
   * @param typeId
   * @param userParameterName
   * @return
   * @throws AdminException
   */
  public boolean hasUserParameter(String typeId, String userParameterName)
      throws AdminException {
    JSONObject userDefinedProperty;
    RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(typeId);
    // An unregistered type and a missing property both yield false.
    if (rdt == null) {
      return false;
    }
    userDefinedProperty = rdt.getUserDefinedProperty(userParameterName);
    return (userDefinedProperty != null);
  }

  /**
   * List user parameters for a registered RDT that are required
   *
   * @param typeId
   * @return
   * @throws AdminException
   */
  public List<String> getRequiredUserParametersDefinition(String typeId)
      throws AdminException {
    // Stays empty when the type is not registered.
    List<String> requiredParams = new ArrayList<String>();
    RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(typeId);
    if (rdt != null) {
      JSONArray propsArray = rdt.getUserDefinedProperties();
      JSONObject propObject;
      for (int i = 0; i < propsArray.length(); i++) {
        propObject = propsArray.getJSONObject(i);
        // An entry adds its name only when its flag is true; for example, two properties flagged
        // true and false yield a one-element list holding the first one's name.
        if (propObject.getBoolean(lookupStrings[3])) {
          requiredParams.add(propObject.getString(lookupStrings[4]));
        }
      }
    }
    return requiredParams;
  }

  /**
   * Get the JSON representation of DialectInfo for the specified RDT
   *
   * @param relationalTypeId
   * @return
   * @throws AdminException
   */
  public String getRegisteredRelationalDatastoreTypeStr(String relationalTypeId)
      throws AdminException {
    RelationalDatastoreType rdType = getRegisteredRelationalDatastoreType(relationalTypeId);
    if (rdType != null) {
      // Serializes only the dialect info, not the full record; null signals an unregistered type.
      return rdType.getDialectInfo().toString();
    }
    return null;
  }

  /**
   * Get the JSONObject containing details of all registered RDT
   *
   * @return
   * @throws AdminException
   */
  public JSONObject getRegisteredRelationalDatastoreTypesJson() throws AdminException {
    JSONArray jsonArray = new JSONArray();
    RelationalDatastoreType[] rdts = getRegisteredRelationalDatastoreTypes();

    // Each registered type adds its public JSON in store order, and the array is wrapped under the
    // single key at lookupStrings[2].
    for (RelationalDatastoreType rdt: rdts) {
      jsonArray.put(rdt.getPublicJson());
    }

    return new JSONObject().put(lookupStrings[2], jsonArray);
  }

  /**
   * Get a JSONArray of RDT types which have not been registered
   */
  public JSONArray getYetRegisteredRelationalDatastoreTypesJson() throws AdminException {
    // Returns the manifest entries whose name matches no registered id, compared
    // case-insensitively: with manifest names A and B and a registered id a, only B's entry is
    // returned. Order follows HashMap iteration and is therefore unspecified.
    JSONArray jsonList = new JSONArray();
    RelationalDatastoreType[] existingRDTs = getRegisteredRelationalDatastoreTypes();
    for (Map.Entry<String, JSONObject> entry : supportedTypes.entrySet()) {
      boolean matchFound = false;
      for (RelationalDatastoreType rdt : existingRDTs) {
        if (rdt.getId().equalsIgnoreCase(entry.getKey())) {
          matchFound = true;
          break;
        }
      }
      if (!matchFound) {
        jsonList.put(entry.getValue());
      }
    }
    return jsonList;
  }

  public JSONObject describeSupportedRelationalDatastoreType(String typeName) {
    // Exact, case-sensitive lookup, unlike the case-insensitive match above; returns null for an
    // unknown name.
    return supportedTypes.get(typeName);
  }

  /**
   * The manifest must be a top-level JSON object holding an array of objects. Each one is indexed
   * by its name string, and a repeated name replaces the earlier entry. JSON errors become
   * AdminException, and the stream is closed in every case.
   */
  private void loadSupportedTypes() throws Exception {
    FileInputStream fis = new FileInputStream(manifestPath);

    try {
      String jsonString = IOUtils.toString(fis);
      Object parsed = new JSONTokener(jsonString).nextValue();
      if (!(parsed instanceof JSONObject)) {
        logger.log(Level.SEVERE, AgsadminLogCode.INVALID_ITEM_TYPE, new String[]{});
        throw new AdminException(AgsadminLogCode.INVALID_ITEM_TYPE);
      }
      JSONObject manifestObj = (JSONObject) parsed;
      JSONArray infolist = manifestObj.getJSONArray(lookupStrings[16]);
      for (int i=0; i < infolist.length(); i++) {
        // An array element that is not an object throws ClassCastException here, which the
        // JSONException handler does not catch.
        JSONObject infoObj = (JSONObject)infolist.get(i);
        supportedTypes.put(infoObj.getString(lookupStrings[17]), infoObj);
      }
    } catch (JSONException j) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM, new String[]{});
      throw new AdminException(AgsadminLogCode.FAILED_TO_UPLOAD_ITEM);
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
  }


  /**
   * Unzip an uploaded archive and describe its version info and libraries
   *
   * @param uploadItemID
   * @return
   * @throws Exception
   */
  public JSONObject getRelationalDatastoreTypeInfo(String uploadItemID) throws Exception {
    // Builds a description of an uploaded archive without registering it. It unzips the archive
    // into a temporary directory and inspects only the top-level files: a version-info file is
    // parsed into the result, and the names of library files are collected. It then adds the
    // library list and the upload item id. The temporary directory is deleted even when parsing
    // fails.
    JSONObject itemInfo = new JSONObject();
    List<String> libList = new ArrayList<String>();

    // Fails with a generic Exception when the upload id is unknown.
    Item item = siteManager.getUploadsManager().getItem(uploadItemID);
    if (item == null) {
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(uploadItemID), new String[0]);
      throw new Exception(lookupStrings[27]);
    }

    String filePath = item.getPathOnServer();
    String fileName = item.getItemName();

    int sep = fileName.toLowerCase().lastIndexOf("");
    String ext = fileName.toLowerCase().substring(sep + 1);

    // The archive is rejected before anything is unzipped when its extension differs from the one
    // at lookupStrings[21].
    if (!ext.equals(lookupStrings[21])) {
      logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(fileName), new String[0]);
      throw new Exception(lookupStrings[18]);
    }

    String defaultLabel = lookupStrings[26];

    // Unzip the file and traverse the extracted folder
    String tempFile = lookupStrings[20];
    File tempDir = null;
    try {
      try {
        tempDir = FileUtil.createTempDirectory(tempFile);
        ZipUtil.unzip(filePath + File.separator + fileName, tempDir.getCanonicalPath());
      } catch (IOException e) {
        logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(fileName, e.getMessage()), new String[0]);
        throw e;
      }

      if (tempDir != null)
      {
        // listFiles returns only direct children, so files inside sub-folders of the archive are
        // never considered.
        File[] fileList = tempDir.listFiles();
        for (File f : fileList)
        {
          if (f.isDirectory()) {
            continue;
          }
          String name = f.getName();
          int idx = name.toLowerCase().lastIndexOf("");
          String name_ext = name.toLowerCase().substring(idx + 1);

          if (name_ext.equals(lookupStrings[28]))
          {
            byte[] encoded = Files.readAllBytes(Paths.get(f.getPath()));

            try {
              // JSON Object
              JSONObject verinfo = new JSONObject(new String(encoded, lookupStrings[19]));
              itemInfo.put(lookupStrings[24], verinfo);
            } catch (IOException e) {
              throw e;
            }

          }

          if (name_ext.equals(lookupStrings[22])) {
            // add library to the list
            libList.add(f.getName());
          }
        }
      }
    } finally {
      // deleteQuietly accepts null and ignores failures, so a failed temp-directory creation does
      // not mask the original exception.
      FileUtils.deleteQuietly(tempDir);
    }

    JSONArray libArray = new JSONArray();
    for (String lib : libList) {
      libArray.put(lib);
    }
    itemInfo.put(lookupStrings[25], libArray);
    itemInfo.put(lookupStrings[23], item.getItemID());

    return itemInfo;
  }

  // Scatter this task to all nodes
  private class RegisterLibraryTask implements Callable<String> {

    private ServerMachine machine = null;
    private String typeId = null;
    String adminToken = null;

    public RegisterLibraryTask(String typeId, ServerMachine machine, String token) {
      // The type id and machine must be non-null; the token is not checked.
      Args.checkForNull(typeId, machine);
      this.typeId = typeId;
      this.machine = machine;
      this.adminToken = token;
    }

    @Override
    public String call() throws Exception {
      AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);

      try {
        adminClient.registerRelationalDatastoreTypeLocal(this.typeId);
      } catch (AdminClientException ace) {
          if (ExceptionUtil.contains(ace, IOException.class)) {
            // The synchronization message joins messageParts[0], the type id, messageParts[1] and
            // the client error message, in that order.
            siteManager.getServerMachineManager().setSynchronizeFlag(
                true, machine.getMachineName(), RegisterLibraryTask.messageParts[0] + typeId + RegisterLibraryTask.messageParts[1]  + ace.getMessage());
            logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[0]);
          }
          throw ace;
      }

      return machine.getMachineName();
    }

    private final static String[] messageParts;
    static
    {
      String[] s = new String[2];
      s[0] = "".intern();
      s[1] = "".intern();
      messageParts = s;
    }
  }


  // Scatter this task to all nodes
  private class UnregisterLibraryTask implements Callable<String> {

    private ServerMachine machine = null;
    private String typeId = null;
    String adminToken = null;

    public UnregisterLibraryTask(String typeId, ServerMachine machine, String token) {
      Args.checkForNull(typeId, machine);
      this.typeId = typeId;
      this.machine = machine;
      this.adminToken = token;
    }

    @Override
    public String call() throws Exception {
      AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);

      try {
        adminClient.unregisterRelationalDatastoreTypeLocal(this.typeId);
      } catch (AdminClientException ace) {
          if (ExceptionUtil.contains(ace, IOException.class)) {
            // Here the message joins messageParts[1], the type id, messageParts[0] and the client
            // error message, in that order.
            siteManager.getServerMachineManager().setSynchronizeFlag(
                true, machine.getMachineName(), UnregisterLibraryTask.messageParts[1] + typeId + UnregisterLibraryTask.messageParts[0] + ace.getMessage());
            logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()), new String[0]);
          }
          throw ace;
      }

      return machine.getMachineName();
    }

    private final static String[] messageParts;
    static
    {
      String[] s = new String[2];
      s[0] = "". intern();
      s[1] = "". intern();
      messageParts = s;
    }
  }

  // create default Relational Datastore manifest file
  public JSONObject createDefaultManifest() {
    // Produces an object holding an empty string under one key and an empty array under another.
    JSONObject manifest = new JSONObject();
    manifest.put(lookupStrings[9], "");
    JSONArray list = new JSONArray();
    manifest.put(lookupStrings[8], list);
    return manifest;
  }

  /**
   * Register the libraries locally, then scatter the registration to all other nodes
   * @param typeId
   */
  public void registerRelationalDatastoreTypeLibraries(String typeId) throws Exception
  {
    // Local registration runs first, and a failure there stops the method before any remote
    // machine is contacted.
    try {
      registerRelationalDatastoreTypeLocal(typeId);
    } catch (Exception e) {
      throw e;
    }

    // Now other host
    ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
    // One admin token is generated and shared by all remote tasks.
    String adminToken = AdminTokenUtil.generateAdminToken(configStore);

    List<RegisterLibraryTask> rdtInstallTasks = new ArrayList<RegisterLibraryTask>();
    for (ServerMachine machine : machines)
    {
      try {
        // The local machine is filtered out because it was already handled above; a single-machine
        // site therefore creates no tasks.
        if (!IPUtil.isLocalHost(machine.getMachineName())) {
          rdtInstallTasks.add(new RegisterLibraryTask(typeId, machine, adminToken));
        }
      }
      catch (Exception e) {
        throw e;
      }
    }

    if (rdtInstallTasks.size() > 0)
    {
      // All tasks are submitted together with a one-minute limit passed to CallableUtil.execute,
      // and their results are checked in order.
      List<Future<String>> results = CallableUtil.execute(rdtInstallTasks, 1, TimeUnit.MINUTES);
      for (Future<String> result : results) {
        try {
          result.get();
        } catch (ExecutionException e) {
          // unreachable nodes are ignored
          if (!ExceptionUtil.contains(e, IOException.class)) {
              throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
          }
        }
      }
    }
  }

  /**
   * Unregister the libraries locally, then scatter the unregistration to all other nodes
   * @param typeId
   */
  public void unregisterRelationalDatastoreTypeLibraries(String typeId) throws Exception
  {
    try {
      // Same order as registration: local first, then every other machine, with the same handling
      // of unreachable nodes.
      unregisterRelationalDatastoreTypeLocal(typeId);
    } catch (Exception e) {
      throw e;
    }

    // Now other host
    ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
    String adminToken = AdminTokenUtil.generateAdminToken(configStore);

    List<UnregisterLibraryTask> rdtUninstallTasks = new ArrayList<UnregisterLibraryTask>();
    for (ServerMachine machine : machines)
    {
      try {
        if (!IPUtil.isLocalHost(machine.getMachineName())) {
          rdtUninstallTasks.add(new UnregisterLibraryTask(typeId, machine, adminToken));
        }
      }
      catch (Exception e) {
         throw e;
      }
    }

    if (rdtUninstallTasks.size() > 0)
    {
      List<Future<String>> results = CallableUtil.execute(rdtUninstallTasks, 1, TimeUnit.MINUTES);
      for (Future<String> result : results) {
        try {
          result.get();
        } catch (ExecutionException e) {
          // unreachable nodes are ignored
          if (!ExceptionUtil.contains(e, IOException.class)) {
              throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED.message(), e);
          }
        }
      }
    }
  }

  /**
   * Register a RDT on the local machine. The matching files of its archive are copied to the relational types directory
   * @param typeId
   */
  public void registerRelationalDatastoreTypeLocal(String typeId) throws Exception
  {
    // Copies the stored archive into a temporary file named after the type id and unzips it in the
    // same directory. Top-level files with the extension at lookupStrings[14] are then copied into
    // the relational types directory, replacing any existing copies. If the store has no archive,
    // the method logs and returns without copying anything and without throwing.
    boolean abort_flag = false;

    File tempDir = null;
    InputStream fis = null;
    FileOutputStream of = null;
    try {
      try {
        tempDir = FileUtil.createTempDirectory(lookupStrings[11]);

        String rdn = typeId + lookupStrings[10];
        fis = configStore.getRelationalDatastoreTypeFile(rdn);
        of = new FileOutputStream(tempDir + File.separator + typeId);
        if (fis != null && of !=null) {
          FileUtil.copy(fis, of);
          ZipUtil.unzip(tempDir + File.separator + typeId, tempDir.getAbsolutePath());

        } else {
          logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(typeId, lookupStrings[13]), new String[0]);
          abort_flag = true;
        }
      } catch (IOException e) {
        logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(typeId, e.getMessage()), new String[0]);
        throw e;
      } finally {
        if (fis != null) {
          fis.close();
        }
        if (of != null) {
          of.close();
        }
      }

      // This return sits inside the outer try, so the finally block still deletes the temporary
      // directory.
      if (abort_flag)
        return;

      // Copy the matching files from the extracted folder to the relational types directory
      if (tempDir != null)
      {
        File[] fileList = tempDir.listFiles();
        for (File f : fileList)
        {
          if (f.isDirectory()) {
            continue;
          }
          String name = f.getName();
          int idx = name.toLowerCase().lastIndexOf("");
          String ext = name.toLowerCase().substring(idx+1);

          if (ext.equals(lookupStrings[14]))
          {
            try (InputStream in = new FileInputStream(f.getPath())) {
              // The target name uses the same concatenation as getFullLibraryName, so
              // unregistration computes exactly the paths written here.
              Files.copy(in, Paths.get(PathFinder.getRelationalTypesDir(true) + File.separator + typeId + "" + f.getName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
              logger.log(Level.DEBUG, AgsadminLogCode.FAILED_TO_GET_METADATA.params(name, ex.getMessage()), new String[0]);
              throw ex;
            }
          }
        }
      }
    } finally {
      FileUtils.deleteQuietly(tempDir);
    }

    if (SiteManager.G)
      RelationalDatastoreTypeResourceManager.registrationDone= !registrationDone;

  }

  public static boolean registrationDone;

  /**
   * Unregister a RDT on the local machine. The full names of its libraries are appended to the unregistered driver file
   * @param typeId
   */
  public void unregisterRelationalDatastoreTypeLocal(String typeId) throws Exception
  {
    // Files are not deleted here; their full paths are only recorded in the unregistered driver
    // file.
    ArrayList<String> unregisteredJar = new ArrayList<String>();
    RelationalDatastoreType rdType = configStore.getRelationalDatastoreType(typeId);

    // The library names come from the stored type record, so the record must still exist when this
    // runs.
    JSONArray libraries = rdType.getLibraryFileNames();
    for (int i=0; i < libraries.length(); i++) {
      unregisteredJar.add(getFullLibraryName(typeId, (String)libraries.get(i)));
    }

    // With no libraries, the driver file is left untouched.
    if (!unregisteredJar.isEmpty())
      appendUnregisteredLibraries(unregisteredJar);

    return;
  }

  // full library name inside the relational types directory
  public static String getFullLibraryName(String typeId, String libraryName)
  {
    // Relational types directory, separator, type id and library name, concatenated in that order.
    return PathFinder.getRelationalTypesDir(true) + File.separator + typeId + "" + libraryName;
  }

  private void appendUnregisteredLibraries(ArrayList<String> unregisteredJar) throws Exception
  {
    BufferedWriter out = null;
    try {
      FileWriter fstream = null;
      // append to the unregistered driver file
      fstream = new FileWriter(PathFinder.getUnregisteredDriverFileName(), true);
      out = new BufferedWriter(fstream);
      for (String s : unregisteredJar)
      {
        // Add the string to the file
        out.write(s + "\n");
      }
    } catch (IOException e) {
      // An I/O failure is logged with the full list and rethrown as AdminException; the writer, if
      // it was opened, is closed in finally.
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] {unregisteredJar.toString()});
      throw new AdminException(e.getLocalizedMessage());
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Register the jar files for all RDT
   * @throws Exception
   */
  public void registerRelationalDatastoreTypes() throws Exception
  {
    // Types without a stored archive are skipped. The first failure is logged and rethrown, so the
    // types after it are not processed.
    RelationalDatastoreType[] rdlist = configStore.getAllRelationalDatastoreTypes();

    for (RelationalDatastoreType rdt : rdlist) {
      try {
        if (configStore.getRelationalDatastoreTypeFile(rdt.getId() + lookupStrings[0]) != null) {
          registerRelationalDatastoreTypeLibraries(rdt.getId());
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] {rdt.getId()});
        throw new AdminException(e.getLocalizedMessage());
      }
    }
  }

  /**
   * Unregister the jar files for all registered RDT
   * @throws Exception
   */
  public void unregisterRelationalDatastoreTypes() throws Exception
  {
    // Same walk as registerRelationalDatastoreTypes, but it unregisters each type that has an
    // archive under the suffix at lookupStrings[29].
    RelationalDatastoreType[] rdlist = configStore.getAllRelationalDatastoreTypes();

    for (RelationalDatastoreType rdt : rdlist) {
      try {
        if (configStore.getRelationalDatastoreTypeFile(rdt.getId() + lookupStrings[29]) != null) {
          unregisterRelationalDatastoreTypeLibraries(rdt.getId());
        }
      } catch (Exception e) {
        logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_SOE, new String[] {rdt.getId()});
        throw new AdminException(e.getLocalizedMessage());
      }
    }
  }


  public void registerRelationalDatastoreType(RelationalDatastoreType newRDT, String id) throws Exception {

    // An unknown upload id returns silently without registering anything.
    Item item = siteManager.getUploadsManager().getItem(id);
    if (item == null) {
      return;
    }

    try {
      // The archive must be stored first because local registration reads it back from the store.
      // The record is persisted only after the libraries are installed on all machines, so a
      // failure leaves a stored archive but no record.
      putRelationalDatastoreTypeArchive(newRDT, item.getPathOnServer() + File.separator + item.getItemName());
      registerRelationalDatastoreTypeLibraries(newRDT.getId());
      putRelationalDatastoreType(newRDT);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Libraries are unregistered before the record is removed because the local unregistration reads
   * the library names from that record.
   */
  public void unregisterRelationalDatastoreType(String rdtId) throws Exception {
    // Unregister driver
    unregisterRelationalDatastoreTypeLibraries(rdtId);
    // Delete rdt object from store
    removeRelationalDatastoreType(rdtId);

    // Delete rdt archive from store
    removeRelationalDatastoreTypeArchive(rdtId);
  }
}
