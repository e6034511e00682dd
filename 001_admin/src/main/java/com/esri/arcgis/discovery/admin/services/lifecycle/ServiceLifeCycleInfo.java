/*
 * Holds one lifecycle event for a service: who triggered it, a timestamp in epoch milliseconds,
 * and its lifecycle type, which defaults to UNKNOWN. toJSON writes the type as a lowercase enum
 * name, and fromJSONString uppercases it before Enum.valueOf. Both use JSON key names built at
 * class load from a six-slot table. toJSON writes through slots 0 to 2, while fromJSONString reads
 * slots 3 to 5.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

public class ServiceLifeCycleInfo implements Serializable
{

  private static final long serialVersionUID = 1L;

  public ServiceLifeCycleInfo()
  {
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public String getDate() {
    // A timestamp left at its default of 0 formats as the epoch.
    return ExportUtil.getlocalizedDate(new Date(timestamp));
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public ServiceLifeCycleType getServiceLifeCycleType()
  {
    return lifeCycleType;
  }

  public void setServiceLifeCycleType(ServiceLifeCycleType serviceLifeCycleType)
  {
    lifeCycleType = serviceLifeCycleType;
  }

  public JSONObject toJSON() {
    boolean bool = ServiceLifeCycleInfos.guardFlag;
    JSONObject json = new JSONObject();

    json.put(jsonKeys[1], user);

    json.put(jsonKeys[0], timestamp);

    // Lowercasing here matches the uppercasing in fromJSONString; a null type set through the
    // setter makes name() throw.
    json.put(jsonKeys[2], lifeCycleType.name().toLowerCase());
    
    // The toggle happens only while SiteManager.guardFlag is set, and it is based on the value
    // read at entry.
    if (SiteManager.guardFlag)
      ServiceLifeCycleInfos.guardFlag = (!bool);
    return json;
  }

  public static ServiceLifeCycleInfo fromJSONString(String jsonString)
  {
    // A null or empty input yields null rather than a default record.
    if ((jsonString == null) || (jsonString.isEmpty()))
      return null;
    ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
    JSONObject json = new JSONObject(jsonString);
    String typeName = json.optString(jsonKeys[5]);
    // An empty type name rejects the whole record, so callers get null rather than an UNKNOWN
    // entry.
    if (typeName.isEmpty())
      return null;
    if (json != null)
    {
      // Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
      info.setServiceLifeCycleType(ServiceLifeCycleType.valueOf(typeName.toUpperCase()));

      info.setUser(json.optString(jsonKeys[3]));

      // Reading through optLong lets a missing timestamp fall back instead of throwing.
      info.setTimestamp(json.optLong(jsonKeys[4]));
    }
    return info;
  }

  // Decodes the XOR-obfuscated JSON key constants.
  private static String[] decodeKeys()
  {
    // The table is filled in slot order, and toJSON and fromJSONString depend on that order.
    String[] keys = new String[6];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    keys[4] = decode("");
    keys[5] = decode("");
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
          key = 36;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 78;
          break;
        case 3:
          key = 46;
          break;
        default:
          key = 79;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }

  private String user = null;
  private long timestamp = 0L;
  private ServiceLifeCycleType lifeCycleType = ServiceLifeCycleType.UNKNOWN;

  public static final String USER = "";

  public static final String TIMESTAMP = "";

  public static final String LIFECYCLETYPE = "";

  /**
   * Static fields initialise in textual order, so this table is built after the other static
   * fields above it.
   */
  private static final String[] jsonKeys = decodeKeys();

}
