/*
 * Adapts the admin site's service configuration to the ServiceManager and EnvironmentManager
 * interfaces, moving service definitions between org.json objects and the admin JSON type by
 * serializing to text and parsing it again. Reads build a cache key from the tenant id and the
 * prefix-stripped service name, and pass loadService to a static, process-wide cache helper.
 * Writes persist through the config store and then put the submitted JSON into that cache under
 * the same key shape. initialize must be called before any method that reads or writes the config
 * store. Lifecycle, upload and relationship calls are forwarded to the SiteManager singleton.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.cache.CacheHelper;
import com.esri.arcgis.discovery.util.cache.InMemoryCache;
import com.esri.sds.core.util.EnvironmentManager;
import com.esri.sds.core.util.LicensedServer;
import com.esri.sds.core.util.ServiceManager;
import com.esri.sds.util.JavaSDSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDSServiceManager implements ServiceManager, EnvironmentManager {
  public static final String SERVICE_TYPE = "";
  public static final String FOLDER_NAME = "";
  /**
   * Separator that buildKey places between key parts.
   */
  public static final String KEY_DELIMITER = "";
  protected Logger logger;
  private ConfigStore configStore;
  /**
   * Static, so every caller of the singleton shares one cache, and clearCache empties it for all
   * tenants.
   */
  private static CacheHelper cacheHelper;
  private static final String[] STRINGS;
  /**
   * Must stay above the static block: static initializers run in text order, and decode reads this
   * array.
   */
  private static final int[] STRING_MASK = { 59, 18, 105, 10, 107 };

  /**
   * Decodes the whole string table once, when the class loads, and then creates the shared
   * in-memory cache.
   */
  static
  {
    String[] encoded = {
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
    cacheHelper = new CacheHelper(new InMemoryCache());
  }

  // Reverses the per-character XOR applied to the string table
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ STRING_MASK[i % STRING_MASK.length]);
    }
    return new String(chars).intern();
  }

  /**
   * The JVM initializes Holder only on the first getInstance call, so the constructor runs once,
   * lazily, with no explicit locking.
   */
  private static class Holder {
    private static final SDSServiceManager INSTANCE = new SDSServiceManager();
  }

  public static SDSServiceManager getInstance() {
    return Holder.INSTANCE;
  }

  private SDSServiceManager() { this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }

  /**
   * Must run before getService, storeService, editService or loadService, which dereference
   * configStore.
   */
  public void initialize(ConfigStore configStore) {
    this.configStore = configStore;
  }

  public void clearCache(String tid) throws Exception {
    this.logger.debug(STRINGS[18]);
    cacheHelper.getCache().clearAll();
  }

  public void clearServiceCache(String tid, String serviceName) throws Exception {
    this.logger.debug(STRINGS[23] + serviceName);
    // Evicts the entry with an empty tenant part as well as the tenant-specific one, because
    // StringUtils.join writes a null part as an empty string.
    cacheHelper.getCache().clear(buildKey(null, stripPrefix(serviceName)));
    cacheHelper.getCache().clear(buildKey(tid, stripPrefix(serviceName)));
  }

  public JSONObject getServices(String tid) throws Exception {
    return null;
  }

  /**
   * loadService is the loader handed to passThruCache for this key. The tenant id shapes only the
   * key and is never passed to the loader.
   */
  public JSONObject getService(String tid, final String name) throws Exception {
    String key = buildKey(tid, stripPrefix(name));
    return (JSONObject)cacheHelper.passThruCache(key, new Callable<JSONObject>()
    {
      public JSONObject call() throws Exception { return SDSServiceManager.this.loadService(name);
      }
    });
  }

  /**
   * Returns null when the service is unknown or has no JSON properties. It still logs in that
   * case. The portal item id is added only if the converted JSON lacks the STRINGS[9] key.
   */
  private JSONObject loadService(String name) throws Exception {
    JSONObject serviceJson = null;

    Service agsService = getAGSService(name);

    if (agsService != null) {
      com.esri.arcgis.discovery.json.JSONObject agsProperties = agsService.getJsonProperties();

      if (agsProperties != null) {
        serviceJson = toSdsJson(agsProperties);

        if (!serviceJson.has(STRINGS[9]))
          addPortalItemId(serviceJson, agsService);
      }
    }
    this.logger.debug(STRINGS[10] + name);

    return serviceJson;
  }

  public void storeService(String tid, JSONObject sdsServiceJSON) throws Exception {
    // getJSONObject and getString throw a JSONException when the key is missing, so a malformed
    // payload fails before anything is stored.
    JSONObject serviceInfo = sdsServiceJSON.getJSONObject(STRINGS[6]);

    String serviceName = serviceInfo.getString(STRINGS[5]);

    Service agsService = getAGSService(serviceName);
    if (agsService == null) {
      // No stored service under this name yet, so a new one is created with the fixed type info.
      agsService = new Service(new ServiceTypeInfo(STRINGS[2]));
    }

    // This writes into the caller's JSON before conversion, so the persisted properties and the
    // cached object both carry the item id.
    addPortalItemId(sdsServiceJSON, agsService);
    agsService.setJSONProperties(toAgsJson(sdsServiceJSON));
    agsService.setConfiguredState(State.STARTED);

    this.configStore.putService(STRINGS[4], agsService);

    // The cache key uses the name from the STRINGS[3] field, which is read separately from the
    // name used for the lookup.
    cacheHelper.getCache().put(buildKey(new String[] { tid, stripPrefix(serviceInfo.getString(STRINGS[3])) }), sdsServiceJSON);

    this.logger.debug(STRINGS[7] + agsService.getName());
  }

  /**
   * Does nothing when the service has no item id or an empty one. Otherwise it sets the id at the
   * top level and in every entry of the nested STRINGS[12] object. Each entry must itself be a
   * JSON object, or getJSONObject throws.
   */
  private void addPortalItemId(JSONObject serviceJson, Service service)
  {
    String portalItemId = service.getPortalItemId();
    if ((portalItemId != null) && (!portalItemId.isEmpty()))
    {
      serviceJson.put(STRINGS[11], portalItemId);

      JSONObject entries = serviceJson.getJSONObject(STRINGS[12]);
      Iterator<String> keys = entries.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONObject entry = entries.getJSONObject(key);
        entry.put(STRINGS[13], portalItemId);
      }
    }
  }

  protected Service getAGSService(String name)
    throws AdminException
  {
    return this.configStore.getService(STRINGS[25], stripPrefix(name), STRINGS[24]);
  }

  /**
   * When the prefix matches, it drops STRINGS[1].length() + 1 leading characters; a 3-character
   * length removes 4.
   */
  private String stripPrefix(String name)
  {
    if (name.startsWith(STRINGS[0])) {
      return name.substring(STRINGS[1].length() + 1);
    }
    return name;
  }

  /**
   * Null parts become empty strings, so buildKey(null, "a") and buildKey("", "a") give the same
   * key.
   */
  private String buildKey(String... parts) {
    return StringUtils.join(parts, KEY_DELIMITER);
  }

  public void deleteService(String tid, String serviceName) throws Exception {}

  public void updateService(String tid, JSONObject serviceJson) throws Exception {}

  /**
   * The lookup uses the name inside the JSON. serviceName appears only in the error and the log.
   * Unlike storeService, this neither adds the item id nor changes the configured state.
   */
  public void editService(String tid, String serviceName, JSONObject sdsServiceJSON) throws Exception {
    JSONObject serviceInfo = sdsServiceJSON.getJSONObject(STRINGS[41]);

    String name = serviceInfo.getString(STRINGS[35]);

    Service agsService = getAGSService(name);
    if (agsService == null) {
      throw new JavaSDSException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(new Object[] { serviceName, STRINGS[40], STRINGS[36] }).message());
    }

    agsService.setJSONProperties(toAgsJson(sdsServiceJSON));

    this.configStore.putService(STRINGS[39], agsService);

    cacheHelper.getCache().put(buildKey(new String[] { tid, stripPrefix(serviceInfo.getString(STRINGS[37])) }), sdsServiceJSON);

    this.logger.debug(STRINGS[38] + serviceName);
  }

  public void deleteServices(String tid)
    throws Exception
  {}

  public boolean servicesRepositoryAvailable()
    throws Exception
  {
    return false;
  }

  public boolean isCorrectServicesRepository(String tid, String s2, String s3, String s4) throws Exception {
    return false;
  }

  /**
   * Both services are looked up as FeatureServer type. The method throws if either service is
   * missing or no portal is configured, and returns true once the portal call completes. Item ids
   * are passed through as they are, including null.
   */
  public boolean addItemRelationship(String fromServiceName, String toServiceName, String relationshipType, String token, String referer) throws Exception { Service fromService = SiteManager.getInstance().getServiceManager().getService(STRINGS[30], fromServiceName, GISServiceTypes.FeatureServer.toString());
    if (fromService == null) {
      throw new Exception(STRINGS[28] + fromServiceName + GISServiceTypes.FeatureServer.toString() + STRINGS[31]);
    }

    String fromItemId = fromService.getPortalItemId();

    Service toService = SiteManager.getInstance().getServiceManager().getService(STRINGS[26], toServiceName, GISServiceTypes.FeatureServer.toString());
    if (toService == null) {
      throw new Exception(STRINGS[32] + toServiceName + GISServiceTypes.FeatureServer.toString() + STRINGS[29]);
    }

    String toItemId = toService.getPortalItemId();

    ArcGISPortal portal = ArcGISPortal.getArcGISPortal(SiteManager.getInstance().getSecurityManager().getSecurityConfig());
    if (portal == null) {
      throw new Exception(STRINGS[27]);
    }

    portal.addRelationship(fromItemId, toItemId, relationshipType, null, token, referer);
    return true;
  }

  public void createEmptyServicesRepository()
    throws Exception
  {}

  public void storeSDSVersion(String tid, String s2, String s3, String s4)
    throws Exception
  {}

  public void close()
    throws Exception
  {}

  public LicensedServer storeLicensedServer(String tid)
    throws Exception
  {
    return null;
  }

  public LicensedServer getLicensedServer() throws Exception {
    return null;
  }

  public LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception {
    return null;
  }

  public void createDatasourceMapping(String tid, String s2, String s3, String s4) throws Exception {}

  public int deleteDatasourceMapping(String tid, String s2, String s3) throws Exception {
    return 0;
  }

  public JSONArray getDatasourceMappings() throws Exception {
    return null;
  }

  public String getDatasource(String tid, String s2, String s3) throws Exception {
    return null;
  }

  /**
   * Converts between the two JSON libraries through a text round trip. The result is a newly
   * parsed object, not the argument.
   */
  private com.esri.arcgis.discovery.json.JSONObject toAgsJson(JSONObject sdsJson)
  {
    return new com.esri.arcgis.discovery.json.JSONObject(sdsJson.toString());
  }

  private JSONObject toSdsJson(com.esri.arcgis.discovery.json.JSONObject agsJson) {
    return new JSONObject(agsJson.toString());
  }

  /**
   * Returns null for an unknown upload id. The caller owns the stream and must close it. If the
   * file is missing, FileInputStream throws FileNotFoundException.
   */
  public InputStream getUploadedItemAsStream(String uploadId) throws Exception {
    Item item = SiteManager.getInstance().getUploadsManager().getItem(uploadId);
    if (item == null) {
      return null;
    }
    return new FileInputStream(item.getPathOnServer() + File.separator + item.getItemName());
  }

  public JSONObject getUploadedItemInfo(String uploadId) throws Exception
  {
    Item item = SiteManager.getInstance().getUploadsManager().getItem(uploadId);
    if (item == null) {
      return null;
    }

    File itemFile = new File(item.getPathOnServer() + File.separator + item.getItemName());
    // File.length returns 0 for a missing file, so this reports a size rather than failing.
    long length = itemFile.length();

    JSONObject itemInfo = new JSONObject(Item.toJSON(item).toString());
    itemInfo.put(STRINGS[8], length);

    return itemInfo;
  }

  /**
   * Wraps the single name in a list for the batch API. It returns true whenever no exception is
   * thrown, and ignores tid.
   */
  public boolean stopService(String tid, String serviceName) throws Exception {
    List services = new ArrayList();
    services.add(new FQServiceName(STRINGS[33], serviceName, STRINGS[34]));
    SiteManager.getInstance().getServiceManager().stopServices(services);
    return true;
  }

  public boolean startService(String tid, String serviceName) throws Exception {
    List services = new ArrayList();
    services.add(new FQServiceName(STRINGS[17], serviceName, STRINGS[16]));
    SiteManager.getInstance().getServiceManager().startServices(services);
    return true;
  }

  /**
   * Checks the configured state from the status, not whether the service is actually running.
   */
  public boolean isServiceStarted(String tid, String serviceName) throws Exception {
    Status serviceStatus = SiteManager.getInstance().getServiceManager().getServiceStatus(STRINGS[14], serviceName, STRINGS[15]);

    return serviceStatus.getConfiguredState() == State.STARTED;
  }

  /**
   * Authorization rests on whether the federated lookup returns a service for ACCESS privilege,
   * given the token and referrer. tid and folderName are not used.
   */
  public boolean hasAdminAccessToService(String tid, String serviceName, String folderName, String token, String referrer)
    throws Exception
  {
    Map params = new HashMap();
    params.put(STRINGS[21], token);
    params.put(STRINGS[20], referrer);

    Service service = SiteManager.getInstance().getServiceManager().getServiceInFederatedMode(STRINGS[19], serviceName, STRINGS[22], Privilege.ACCESS, params, true);

    return service != null;
  }
}
