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

    this.infos = infos;
  }

  public void add(ServiceLifeCycleInfo serviceLifeCycleInfo) {

    boolean bool = guardFlag;
    if (serviceLifeCycleInfo != null)
    {
      if (infos.size() > 0) {
        Iterator i$ = infos.iterator();
        while (i$.hasNext()) {
          ServiceLifeCycleInfo serviceLifeCycleInfoLocal = (ServiceLifeCycleInfo)i$.next();
          if (serviceLifeCycleInfoLocal != null) {
            if (serviceLifeCycleInfoLocal.getServiceLifeCycleType() == serviceLifeCycleInfo.getServiceLifeCycleType())
            {
              infos.remove(serviceLifeCycleInfoLocal);
              if (!bool) break;
            }
          }
          if (bool)
            break;
        }
      }


      infos.add(serviceLifeCycleInfo);
      long timeStamp = serviceLifeCycleInfo.getTimestamp();
      if (timeStamp > latestTimestamp)
        latestTimestamp = timeStamp;
    }
  }

  public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType paramServiceLifeCycleType) {
    ServiceLifeCycleInfo localServiceLifeCycleInfo = null;
    if (infos.size() > 0) {
      for (ServiceLifeCycleInfo info : infos) {
        if (info != null)
          if (info.getServiceLifeCycleType() == paramServiceLifeCycleType) {
            localServiceLifeCycleInfo = info;
            break;
          }
      }
    }
    return localServiceLifeCycleInfo;
  }

  public long getLastModifiedTimeStamp()
  {
    boolean bool = guardFlag;
    if ((latestTimestamp == 0L) &&
      (infos.size() > 0)) {
      for (ServiceLifeCycleInfo localObject : infos) {
        if (localObject != null) {
          long localLong = localObject.getTimestamp();
          if (localLong > latestTimestamp) {
            latestTimestamp = localLong;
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
    long l = 0L;
   
      for (ServiceLifeCycleInfo localObject : infos) {
        if (localObject != null) {
          ServiceLifeCycleType  localServiceLifeCycleType = localObject.getServiceLifeCycleType();
          if ((localServiceLifeCycleType.equals(ServiceLifeCycleType.CREATED)) ||  (localServiceLifeCycleType.equals(ServiceLifeCycleType.EDITED) ) || (localServiceLifeCycleType.equals(ServiceLifeCycleType.RENAMED))) {
             
              if (localObject.getTimestamp() > l) {
                l = localObject.getTimestamp();
              }
            }
          }
        if (bool)
          break;
      }
    return l;
  }

  public String getLastModifiedDate()
  {
    return ExportUtil.getlocalizedDate(new Date(latestTimestamp));
  }

  public JSONObject toJSON()
  {
    boolean bool = guardFlag;
    JSONObject localJSONObject = new JSONObject();
    JSONArray localJSONArray = new JSONArray();
    for ( ServiceLifeCycleInfo serviceLifeCycleInfo : infos) {
        localJSONArray.put(serviceLifeCycleInfo.toJSON());

        if (bool)
        {
          SiteManager.guardFlag = (!SiteManager.guardFlag);
          break;
        }
    }

    localJSONObject.put(jsonKeys[3], localJSONArray);

    localJSONObject.put(jsonKeys[2], getLastModifiedTimeStamp());
    return localJSONObject;
  }

  public static ServiceLifeCycleInfos fromJSONString(String paramString) {
    boolean bool = guardFlag;
    ServiceLifeCycleInfos localServiceLifeCycleInfos = new ServiceLifeCycleInfos();
    if ((paramString != null) && (!paramString.isEmpty())) {
      JSONObject localObject = new JSONObject(paramString);
      if (localObject != null) {
        localServiceLifeCycleInfos.latestTimestamp = localObject.optLong(jsonKeys[0]);

        JSONArray localJSONArray = localObject.optJSONArray(jsonKeys[1]);
        if (localJSONArray != null) {
          for (int i = 0; i < localJSONArray.length(); i++) {
            JSONObject localJSONObject = localJSONArray.optJSONObject(i);
            ServiceLifeCycleInfo localServiceLifeCycleInfo = ServiceLifeCycleInfo.fromJSONString(localJSONObject.toString());
            if (localServiceLifeCycleInfo != null)
              localServiceLifeCycleInfos.add(localServiceLifeCycleInfo);
            if (bool)
              break; 
          }
          
        }
      }
    }return localServiceLifeCycleInfos;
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

  private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet<ServiceLifeCycleInfo>();
  private long latestTimestamp = 0L;
  private static final String[] jsonKeys = decodeKeys();
  public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";
  public static final String LIFECYCLE_INFOS  = "lifecycleinfos";
  public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";
  public static boolean guardFlag = false;
}
