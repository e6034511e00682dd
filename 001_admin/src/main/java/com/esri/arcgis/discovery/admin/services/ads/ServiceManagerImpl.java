/*
 * Singleton helper for relational catalog and feature services held in a shared configuration
 * store. It builds full service names and cache keys, clears the REST caches of feature services
 * that depend on a relational catalog service, encrypts and decrypts values inside a service's
 * database connection list, and finds a portal item id for a catalog service. The store sits in a
 * static field, set by initialize or fetched from SiteManager by getInstance when still null. The
 * static portal lookup reads that field directly, so one of those calls must come first. JSON keys
 * and log prefixes come from the strings table built in the static initializer.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class ServiceManagerImpl
{
  /**
   * Built per instance from the default log, etc and stats directories; since only InstanceHolder
   * constructs the class, there is one logger.
   */
  protected Logger _logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  
  /**
   * Static so the static lookup methods can reach it; stays null until initialize or getInstance
   * assigns it.
   */
  private static ConfigStore configStore = null;
  
  private ServiceManagerImpl() {}
  
  /**
   * Because the field is static, this replaces the store for every caller, including one
   * getInstance already fetched from SiteManager.
   */
  public void initialize(ConfigStore store) {
    configStore = store;
  }
  
  /**
   * Holder idiom: the JVM creates the instance on first access to InstanceHolder, and class
   * initialization runs only once.
   */
  private static class InstanceHolder {
    private static final ServiceManagerImpl instance = new ServiceManagerImpl();
  }
  
  public static ServiceManagerImpl getInstance()
  {
    // A store already set by initialize is kept; SiteManager is asked only when none is set.
    if (configStore == null) {
      configStore = SiteManager.getInstance().getConfigStore();
    }
    
    return InstanceHolder.instance;
  }
  
  /**
   * Does nothing unless getServiceCacheKey yields a key, and does real work only for relational
   * catalog services, whose dependent feature services are fetched from the site's service
   * manager.
   */
  public void clearCachedDependentFeatureServices(String folder, Service service)
    throws Exception
  {
    String serviceName = getServiceFullName(folder, service.getName());
    String serviceKey = getServiceCacheKey(serviceName, service.getType());
    
    if (serviceKey != null) {
      this._logger.debug(strings[13] + serviceKey);
      // Feature services get only the debug line above; the cache clearing below is only for
      // catalog services.
      if (service.getType().equals(GISServiceTypes.RelationalCatalogServer.toString())) {
        String fullName = serviceName + "" + service.getType();
        
        JSONArray featureServices = SiteManager.getInstance().getServiceManager().getDependentFeatureServices(fullName);
        for (int i = 0; i < featureServices.length(); i++) {
          JSONObject json = featureServices.getJSONObject(i);
          String serviceFolder = json.getString(strings[12]);
          String serviceFeatureName = json.getString(strings[14]);
          // Each dependent service is cleared twice: here by its bare name, then below by the
          // prefixed key getServiceCacheKey builds for a feature server.
          RestConfigManager.clearRestCache(serviceFolder, serviceFeatureName, GISServiceTypes.FeatureServer.toString());
          
          String serviceFeatureFullName = getServiceFullName(serviceFolder, serviceFeatureName);
          
          String serviceCacheKey = getServiceCacheKey(serviceFeatureFullName, GISServiceTypes.FeatureServer.toString());
          
          RestConfigManager.clearRestCache(serviceFolder, serviceCacheKey, GISServiceTypes.FeatureServer.toString());
        }
      }
    }
  }
  
  /**
   * Writes encrypted values into the JSON object returned by getJsonProperties and saves nothing
   * itself; each missing level or an unregistered datastore type ends the method with no change.
   */
  public void encryptRelationalCatalogServiceUserProperties(Service service) throws JSONException, AdminException
  {
    JSONObject properties = service.getJsonProperties();
    if (properties == null) return;
    JSONObject dbConnectionsProperties = properties.getJSONObject(strings[2]);
    if (dbConnectionsProperties == null) return;
    RelationalDatastoreType relationalType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(dbConnectionsProperties.getString(strings[3]));
    if (relationalType == null) return;
    JSONArray dbConnections = dbConnectionsProperties.getJSONArray(strings[4]);
    for (int i = 0; i < dbConnections.length(); i++) {
      JSONObject connection = (JSONObject)dbConnections.get(i);
      
      // Connections whose marker field equals the fixed value always have one field encrypted; the
      // rest are encrypted only when the registered type marks the named property as encrypted.
      if (connection.getString(strings[0]).equals(strings[1])) {
        connection.put(strings[6], KeyUtil.encryptKey(connection.getString(strings[7]), true));
      }
      else if (relationalType.isPropertyEncrypted(connection.getString(strings[8])))
      {
        connection.put(strings[9], KeyUtil.encryptKey(connection.getString(strings[5]), true));
      }
    }
  }
  
  /**
   * Reverses the work of encryptRelationalCatalogServiceUserProperties on a serialized config and
   * returns new JSON text, so the input string is left as it was.
   */
  public String decryptRelationalCatalogServiceUserProperties(String jsonServiceConfig)
    throws Exception
  {
    JSONObject configObj = new JSONObject(jsonServiceConfig);
    this._logger.debug(strings[26] + configObj.getString(strings[22]));
    JSONObject propertyObject = configObj.getJSONObject(strings[20]);
    if (propertyObject != null) {
      JSONObject dbConnectionsObject = propertyObject.getJSONObject(strings[23]);
      if (dbConnectionsObject != null) {
        RelationalDatastoreType relationalType = SiteManager.getInstance().getRelationalDatastoreTypeManager().getRegisteredRelationalDatastoreType(dbConnectionsObject.getString(strings[25]));
        JSONArray dbConnectionArray = dbConnectionsObject.getJSONArray(strings[24]);
        if (dbConnectionArray != null) {
          for (int i = 0; i < dbConnectionArray.length(); i++) {
            JSONObject dbConnection = (JSONObject)dbConnectionArray.get(i);
            // Unlike the encrypting side, an unregistered datastore type does not stop the loop:
            // the marker-field branch still decrypts, and only the type check is skipped.
            if ((dbConnection.getString(strings[19]).equals(strings[27])) || (relationalType != null && relationalType.isPropertyEncrypted(dbConnection.getString(strings[21]))))
            {
              dbConnection.put(strings[28], KeyUtil.decryptKey(dbConnection.getString(strings[29])));
            }
          }
        }
      }
    }
    return configObj.toString();
  }
  
  /**
   * Prefixes the folder only when it is non-null and non-empty; for example folder null and name
   * "Parcels" returns "Parcels" unchanged.
   */
  public String getServiceFullName(String folder, String serviceName) {
    try {
      if ((folder != null) && (folder.length() != 0) && (!folder.equalsIgnoreCase("")))
      {
        serviceName = folder + "" + serviceName;
      }
      return serviceName;
    }
    catch (JSONException e) {
      throw e;
    }
  }
  
  /**
   * Only feature server and relational catalog types get a prefixed key; any other type returns
   * null, which callers treat as nothing to do. A null type throws NullPointerException at the
   * first equals.
   */
  public String getServiceCacheKey(String serviceFullName, String type)
  {
    String key = null;

    if (type.equals(GISServiceTypes.FeatureServer.toString())) {
      key = strings[10] + serviceFullName;
    } else if (type.equals(GISServiceTypes.RelationalCatalogServer.toString())) {
      key = strings[11] + serviceFullName;
    }
    
    return key;
  }
  
  /**
   * Uses opt lookups, so a missing properties or connection object leaves id null instead of
   * throwing; a null json also yields null.
   */
  public static String getRelationalTypeId(JSONObject json) throws JSONException {
    String id = null;
    
    if (json != null) {
      JSONObject properties = json.optJSONObject(strings[32]);
      if (properties != null) {
        JSONObject dbConnProperties = properties.optJSONObject(strings[30]);
        if (dbConnProperties != null) {
          id = dbConnProperties.optString(strings[31]);
        }
      }
    }
    return id;
  }
  
  /**
   * Expects the last segment of serviceName to be the type and the part before it to hold folder
   * and name. An empty name, a separator not found past the start, or a non-catalog type returns
   * null.
   */
  public static String getRelationalCatalogPortalItemID(String serviceName)
    throws AdminException
  {
    if (!serviceName.isEmpty()) {
      int index = serviceName.lastIndexOf("");
      if (index > 0) {
        String type = serviceName.substring(index + 1);
        if (type.equals(GISServiceTypes.RelationalCatalogServer.toString())) {
          String fullName = serviceName.substring(0, index);

          int nameIndex = fullName.lastIndexOf("");
          String folder = fullName.substring(0, nameIndex);
          String name = fullName.substring(nameIndex + 1);

          // Reads the static store directly rather than through getInstance.
          Service service = configStore.getService(folder, name, type);
          if (service != null) {
            PortalProperties props = service.getPortalProperties();
            if (props != null) {
              JSONArray entries = props.optJSONArray(strings[17]);
              if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                  JSONObject portal = entries.getJSONObject(i);
                  String portalType = portal.optString(strings[15]);
                  // The first portal entry whose type is the catalog server type or the other
                  // fixed value wins; later matches are ignored.
                  if ((portalType != null) && ((portalType.equals(GISServiceTypes.RelationalCatalogServer.toString())) || (portalType.equals(strings[16]))))
                  {
                    return portal.optString(strings[18]);
                  }
                }
              }
            }
          }
        }
      }
    }
    
    return null;
  }
  
  private static final String firstSpareText;
  private static final String secondSpareText;
  private static final String thirdSpareText;
  /**
   * Every method indexes this table by fixed position, so moving an entry breaks each lookup that
   * uses it.
   */
  private static final String[] strings;

  // Literals are stored masked; each character is XORed with a repeating five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The key is picked by position modulo 5; applying the same XOR twice restores the input, so
      // the method is its own inverse.
      switch (i % 5) {
        case 0:
          mask = 104;
          break;
        case 1:
          mask = 38;
          break;
        case 2:
          mask = 115;
          break;
        case 3:
          mask = 79;
          break;
        default:
          mask = 4;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning makes equal results share a single String instance.
    return new String(chars).intern();
  }

  /**
   * Runs once at class load, before any method can read strings, which is assigned only after
   * every entry is filled.
   */
  static
  {
    firstSpareText = decode("");
    thirdSpareText = decode("");
    secondSpareText = decode("");
    // Size 33 covers the highest index used in the class, 32.
    String[] decoded = new String[33];
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    decoded[4] = decode("");
    decoded[5] = decode("");
    decoded[6] = decode("");
    decoded[7] = decode("");
    decoded[8] = decode("");
    decoded[9] = decode("");
    decoded[10] = decode("");
    decoded[11] = decode("");
    decoded[12] = decode("");
    decoded[13] = decode("");
    decoded[14] = decode("");
    decoded[15] = decode("");
    decoded[16] = decode("");
    decoded[17] = decode("");
    decoded[18] = decode("");
    decoded[19] = decode("");
    decoded[20] = decode("");
    decoded[21] = decode("");
    decoded[22] = decode("");
    decoded[23] = decode("");
    decoded[24] = decode("");
    decoded[25] = decode("");
    decoded[26] = decode("");
    decoded[27] = decode("");
    decoded[28] = decode("");
    decoded[29] = decode("");
    decoded[30] = decode("");
    decoded[31] = decode("");
    decoded[32] = decode("");
    strings = decoded;
  }
}
