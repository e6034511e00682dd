package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class IndexingStatus {

    /**
     * IndexingStatus root element
     */
    public static final String INDEXING_STATUS = "IndexingStatus";
    
    /**
     * IndexingStatus.xml file
     */
    public static final String INDEXING_STATUS_FILE = "IndexingStatus.xml";

    /**
     * StartTime json object key
     */
    public static final String INDEXING_STATUS_STARTTIME = "StartTime";
    
    /**
     * The xpath string for searching data source path in the IndexingStatus.xml file
     */
    public static final String xpathDataSourceSearchStr = "//DataSourceConfiguration/Path/text()";
    
    /**
     * Map of all the properties.
     */
    private Map<String,String> properties;
 
    public IndexingStatus (final Map<String, String> properties) {
        this.properties = properties ;
    }

    /**
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }    
    
    /**
     * Parse IndexingStatus object to JSON object.
     * @param indexingStatus IndexingStatus object
     * @return JSON object if indexingStatus param is successfully parsed. Empty JSON object if indexingStatus properties are null or empty
     * @throws AdminException
     */
    public static JSONObject toJSON(final IndexingStatus indexingStatus) throws AdminException {
        JSONObject jsonObject = new JSONObject();
        try {
            if (indexingStatus.properties == null || indexingStatus.properties.size() == 0)
                return jsonObject;
            
          String key;
          
          Iterator<String> collectionIterator = indexingStatus.properties.keySet().iterator();
          
          while (collectionIterator.hasNext()) {
              key = collectionIterator.next();
              jsonObject.put(key, indexingStatus.properties.get(key));
              if (DataSources.toggled)
      				break;
          }
        } catch (JSONException jsone) {
        		
                throw new AdminException(jsone.getMessage());
        }
        
        return jsonObject;
    }
}
