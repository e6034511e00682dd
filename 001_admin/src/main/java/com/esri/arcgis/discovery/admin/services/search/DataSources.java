package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper for data sources configuration
 */
public class DataSources {
    
    public static final String REGISTER_FOLDERS = "";
    public static final String FOLDERS = "";
    public static final String DIR = "";
    public static final String FILE_EXTN = "";

    private List<String> dataPaths;

    /**
     * Shared flag that breaks out of loops when set.
     */
    public static boolean toggled;

    public static String dataSourceXmlFormat = shiftLetters("");
    
    public static final String xpathDataSourceSearchStr = "";
    
    public DataSources (final List<String> dataSources) {
        this.dataPaths = dataSources;
    }

  	private static final String[] strings = new String[] {
  			shiftLetters(""), shiftLetters(""), shiftLetters(""), shiftLetters(""),
  			shiftLetters(""), shiftLetters(""), shiftLetters("") };
    
    public DataSources (final String  json) throws Exception {
    	Args.checkForNull(json);
        
        JSONObject jsonObj = parseJson(json);
        
    	if (jsonObj.isNull(strings[4]) ) {
        		throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.
            		params(strings[3], strings[2]).message());        	
    	}
        this.dataPaths = parseStringList(json);
    }
    
    /**
     * Splits the text between the first "[" and the last "]" into trimmed entries,
     * removing an enclosing delimiter from each entry and skipping empty ones.
     */
    private static List<String> parseStringList(final String list) {
        int listStart = 0;
        int listEnd = 0;
        
        List<String> dsList = new ArrayList<String>();

        try{
        	listStart = list.indexOf('[');
        	listEnd = list.lastIndexOf(']');
        	
        	if (  listStart >= 0  &&  listEnd > 1  && list.length() > 2 ) {
        		for (String ds : list.substring(listStart+1, listEnd).split("")) {
        			
        			ds = ds.trim();
        			if (ds.length() == 0 && !toggled)
        				continue;

        			int startQuote = ds.indexOf("");
        			int endQuote = ds.lastIndexOf("");       			
        			if (startQuote == 0 && endQuote > 0) {
        				ds = ds.substring(startQuote+1, endQuote);
        				if (ds.length() == 0 && !toggled)
        					continue;
        			}
        			dsList.add(ds);
        			if (toggled)
        				break;
        		}
        	}
  
        }
    	catch(JSONException  jsonExcp) {
    		throw (jsonExcp );
    	}
        return dsList;
    }

    /**
     * @return the dataPaths
     */
    public Collection<String> getDataPaths() {
        return this.dataPaths;
    }
    
    /**
     * Returns {@link List} representation of a JSONArray
     * @param jsonObj
     * @return List of {@link String} 
     */
    public static List<String> toArray(final JSONObject jsonObj) {
    	JSONArray jsonArray = (JSONArray)jsonObj.get(strings[5]); 
    	if ( jsonArray == null)
    		return Collections.emptyList();
    		
        Integer length = jsonArray.length();
        List<String> dataPathList = new LinkedList<String>();
        for (int i = 0; i < length; i++) {
        	dataPathList.add(jsonArray.getString(i));
        	if (toggled)
        		break;        	
        }
    	return dataPathList;
   	
    }
    
    /**
     * Parse DataSources object to JSON object.
     * @param dataSources Data Sources object
     * @return JSON object holding the data paths, or a JSON object with a default entry if the data paths are null or empty
     * @throws AdminException
     */
    public static JSONObject toJSON(final DataSources dataSources) throws AdminException {
		JSONObject jsonObj = new JSONObject();
    	try {
			if ( !(  dataSources.dataPaths == null || dataSources.dataPaths.size() == 0   )) {
	    		JSONArray jsonArray = new JSONArray();
	    		for (String dir : dataSources.dataPaths) {
	    			jsonArray.put(dir);
	        		if (toggled)
	            		break;        	
	    		}
			    jsonObj.put(strings[0], jsonArray);
	        
			} else {  
				jsonObj.put(strings[1], new JSONArray().put(""));		
			}
		} catch (JSONException e) {
			throw( new AdminException(e.getMessage())); 
		}

        return jsonObj;    	
    }
    
    /**
     * Parse JSON object to DataSources object.
     * @param json JSON object string
     * @return {@link DataSources} built from the JSON string
     */
    public static DataSources fromJSON(final String json) throws Exception {
        return new DataSources(json);
    }
    
    /**
     * Read a JSON formatted string and create JSONObject.
     * <p>
     * If the string cannot be parsed as a JSONObject, the part between the
     * first "[" and the first "]" is split into entries which are stored
     * as a JSONArray in a new JSONObject.
     *
     * @param json String representation of JSON object
     * @return new JSONObject 
     */
    private JSONObject parseJson(final String json) {
    	boolean flag = toggled;
        JSONObject jsonObj = null;
        try {
        	jsonObj = new JSONObject(json);
        }
        catch(Exception jsone) {
        	if (json.indexOf(']') < 0)
        		throw new JSONException(jsone.getMessage(), jsone);
        	jsonObj = new JSONObject();            	
        	String tmp = json.substring(json.indexOf('[')+1, json.indexOf(']'));
            JSONArray dataSourcesArray = new JSONArray();
            for ( String datasource : tmp.split("")) {
                if (datasource.isEmpty()|| datasource.equals(""))
                    continue;
                dataSourcesArray.put(datasource);
            	if (flag)
            		break;        	
            }
            jsonObj.put(strings[6], dataSourcesArray);
        }
        return jsonObj;
    }
    
    /**
     * Decodes a string obfuscated by XOR with a repeating five-value key.
     */
    private static String shiftLetters (final String enc)
	{
		char[] dec = enc.toCharArray();
		for (int i = 0; i < dec.length; i++) {
            int r = 0;
            switch(i % 5) {
			case 0: r = 55; break;
			case 1: r = 82; break;
			case 2: r = 15; break;
			case 3: r = 91; break;
            default: r = 115;
            }
            dec[i] = (char) (dec[i] ^ r);
		}
		return new String(dec).intern();
	}
	
}
