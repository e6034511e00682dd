/*
 * Manages geo-enrichment services, with initialize, createService, editService and deleteService
 * all left empty. Only startService does work: it looks up the type info for one fixed
 * service-type name in the shared TypeManager, loads the class that info names, and builds it
 * reflectively from the service's name and type. The static guardFlag is read at entry, and when
 * set it toggles SiteManager.guardFlag after the instance is built.
 */
package com.esri.arcgis.discovery.admin.services.ge;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.util.Map;

public class GeoEnrichmentServiceManager implements ServiceManagementProvider {

  @Override
  public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager)
  {
  }

  @Override
  public void createService(String folder, Service service, Map<String, Object> options) throws Exception
  {
  }

  @Override
  public void editService(String folder, Service service) throws Exception
  {
  }

  @Override
  public void startService(String folder, Service service)
      throws Exception
  {
    // The flag is read once, so a change made by another thread during the call does not alter
    // this run.
    boolean bool = guardFlag;
    String name = service.getName();
    String type = service.getType();

      TypeManager typeMgr = TypeManager.getTypeManager();
      // The named class needs a public (String, String) constructor; lookup, load and construction
      // failures all leave through the throws clause, and the new instance is not kept.
      Class.forName(typeMgr.getServiceTypeInfo(serviceTypeName).getTypeCLSID()).getConstructor(new Class[] { String.class, String.class }).newInstance(new Object[] { name, type });

    // Each call made while guardFlag is true flips SiteManager.guardFlag again, so two such calls
    // restore its value.
    if (bool)
      SiteManager.guardFlag = (!SiteManager.guardFlag);
  }
  
  /**
   * Set once when the class loads, because static initialisation runs decode a single time.
   */
  private static final String serviceTypeName = decode("");

  // Decodes a string constant stored in XOR-obfuscated form.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      // The key repeats every five characters by position, so indexes 0, 5 and 10 share a key; for
      // example index 7 gives 7 % 5 = 2 and key 95.
      switch (i % 5) {
        case 0:
          key = 66;
          break;
        case 1:
          key = 84;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 117;
          break;
        default:
          key = 8;
          break;
      }
      // XOR with the same key is its own inverse, so decoding an output again gives back the
      // input.
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    // Interning returns the pooled instance, so equal results are the same object.
    return new String(chars).intern();
  }

  @Override
  public void deleteService(String folder, Service service) throws Exception
  {
  }
  public static boolean guardFlag = false;

}
