/*
 * Keeps the lifecycle history of one service as a LinkedHashSet of events in insertion order. It
 * also caches the newest timestamp seen. add keeps at most one event per lifecycle type, and the
 * later event replaces the earlier one. ServiceLifeCycleInfo does not override equals, so the set
 * alone would not merge entries. fromJSONString rebuilds an instance by passing each parsed entry
 * through add, and toJSON writes the entries along with the value from getLastModifiedTimeStamp.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceLifeCycleInfos implements Serializable {

  private static final long serialVersionUID = 1L;

  public ServiceLifeCycleInfos() {

  }

  public Set<ServiceLifeCycleInfo> getInfos() {

    return infos;
  }

  public void setInfos(Set<ServiceLifeCycleInfo> infos) {

    // Replacing the set does not recompute latestTimestamp.
    this.infos = infos;
  }

  public void add(ServiceLifeCycleInfo serviceLifeCycleInfo) {

    boolean bool = guardFlag;
    if (serviceLifeCycleInfo != null)
    {
      // Removing and then breaking right away avoids the ConcurrentModificationException that
      // continuing this iteration would cause.
      if (infos.size() > 0) {
        Iterator<ServiceLifeCycleInfo> iterator = infos.iterator();
        while (iterator.hasNext()) {
          ServiceLifeCycleInfo existingInfo = iterator.next();
          if (existingInfo != null) {
            if (existingInfo.getServiceLifeCycleType() == serviceLifeCycleInfo.getServiceLifeCycleType())
            {
              infos.remove(existingInfo);
              if (!bool) break;
            }
          }
          if (bool)
            break;
        }
      }


      infos.add(serviceLifeCycleInfo);
      long timeStamp = serviceLifeCycleInfo.getTimestamp();
      // The cache only ever rises; with CREATED@100 and EDITED@200 stored, adding CREATED@50
      // replaces the CREATED entry while latestTimestamp stays at 200.
      if (timeStamp > latestTimestamp)
        latestTimestamp = timeStamp;
    }
  }

  public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType type) {
    ServiceLifeCycleInfo result = null;
    if (infos.size() > 0) {
      // The first match in insertion order wins, and the result is null when no entry matches.
      for (ServiceLifeCycleInfo info : infos) {
        if (info != null)
          if (info.getServiceLifeCycleType() == type) {
            result = info;
            break;
          }
      }
    }
    return result;
  }

  public long getLastModifiedTimeStamp()
  {
    boolean bool = guardFlag;
    // A scan runs only while the cache is 0, and its result is stored, so later calls return the
    // cached value.
    if ((latestTimestamp == 0L) &&
      (infos.size() > 0)) {
      for (ServiceLifeCycleInfo info : infos) {
        if (info != null) {
          long timestamp = info.getTimestamp();
          if (timestamp > latestTimestamp) {
            latestTimestamp = timestamp;
          }
        }
        if (bool)
          break;
      }
    }
    return latestTimestamp;
  }

  public long getLastEditedTimeStamp()
  {
    boolean bool = guardFlag;
    long lastEdited = 0L;
   
      for (ServiceLifeCycleInfo info : infos) {
        if (info != null) {
          ServiceLifeCycleType  type = info.getServiceLifeCycleType();
          // Only creation, edit and rename events count; with CREATED@100, EDITED@300 and
          // UNKNOWN@500 the result is 300, and it is 0 when none match.
          if ((type.equals(ServiceLifeCycleType.CREATED)) ||  (type.equals(ServiceLifeCycleType.EDITED) ) || (type.equals(ServiceLifeCycleType.RENAMED))) {
             
              if (info.getTimestamp() > lastEdited) {
                lastEdited = info.getTimestamp();
              }
            }
          }
        if (bool)
          break;
      }
    return lastEdited;
  }

  public String getLastModifiedDate()
  {
    // Reads the field directly, without the scan that getLastModifiedTimeStamp performs when the
    // cache is 0.
    return ExportUtil.getlocalizedDate(new Date(latestTimestamp));
  }

  public JSONObject toJSON()
  {
    boolean bool = guardFlag;
    JSONObject json = new JSONObject();
    JSONArray infoArray = new JSONArray();
    for ( ServiceLifeCycleInfo serviceLifeCycleInfo : infos) {
        infoArray.put(serviceLifeCycleInfo.toJSON());

        if (bool)
        {
          SiteManager.guardFlag = (!SiteManager.guardFlag);
          break;
        }
    }

    json.put(jsonKeys[3], infoArray);

    // Calling the getter rather than reading the field fills the cache first when it is still 0.
    json.put(jsonKeys[2], getLastModifiedTimeStamp());
    return json;
  }

  public static ServiceLifeCycleInfos fromJSONString(String jsonString) {
    boolean bool = guardFlag;
    // Always returns an instance; null or empty input gives an empty history.
    ServiceLifeCycleInfos result = new ServiceLifeCycleInfos();
    if ((jsonString != null) && (!jsonString.isEmpty())) {
      JSONObject json = new JSONObject(jsonString);
      if (json != null) {
        // The stored timestamp seeds the cache, and later add calls can only raise it.
        result.latestTimestamp = json.optLong(jsonKeys[0]);

        JSONArray infoArray = json.optJSONArray(jsonKeys[1]);
        if (infoArray != null) {
          for (int i = 0; i < infoArray.length(); i++) {
            JSONObject infoJson = infoArray.optJSONObject(i);
            // Each element is serialised back to a string because ServiceLifeCycleInfo parses only
            // from text.
            ServiceLifeCycleInfo info = ServiceLifeCycleInfo.fromJSONString(infoJson.toString());
            // Entries rejected by the parser are skipped, and repeated types collapse through add
            // so that the last one in the array wins.
            if (info != null)
              result.add(info);
            if (bool)
              break; 
          }
          
        }
      }
    }return result;
  }

  // Decodes the XOR-obfuscated JSON key constants.
  private static String[] decodeKeys()
  {
    String[] keys = new String[4];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    return keys;
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 29;
          break;
        case 1:
          key = 126;
          break;
        case 2:
          key = 2;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 3;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }

  /**
   * The set preserves insertion order, which decides which entry getInfo returns and the order
   * toJSON writes them in.
   */
  private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet<ServiceLifeCycleInfo>();
  /**
   * The value 0 means not yet known, and getLastModifiedTimeStamp treats it that way.
   */
  private long latestTimestamp = 0L;
  private static final String[] jsonKeys = decodeKeys();
  public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";
  public static final String LIFECYCLE_INFOS  = "lifecycleinfos";
  public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";
  public static boolean guardFlag = false;
}
