/*
 * Wraps a JSON object that describes a relational datastore type and reads its settings from a
 * nested info object and from a dialect-info object inside that. Every JSON key is taken by index
 * from lookupStrings, which the static block fills when the class loads. Most getters catch
 * exceptions and return null or a default, so a missing section yields an empty answer instead of
 * an error. The exceptions are getAdminProperties, getDialectClass and getDialectFactoryClass,
 * which let failures through. isValid combines the getters into one required-fields check, and
 * getPublicJson copies name, id and user properties into a new object.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {

    public static final String NAME                      = "name";
    public static final String PATH                      = "path";
    public static final String ID                        = "";
    public static final String USER_DEFINED_PROPERTIES   = "userDefinedProperties";
    public static final String ENCRYPT                   = "encrypt";
    public static final String IS_CUSTOM                 = "isCustom";
    public static final String ADMIN_DEFINED_PROPERTIES  = "adminDefinedProperties";
    public static final String DIALECT_CLASS             = "dialectClass";
    public static final String DIALECT_FACTORY_CLASS     = "dialectFactoryClass";
    public static final String UPLOADED_ITEM_ID          = "uploadedItemID";
    public static final String LIBRARY_FILES             = "libraryFiles";
    public static final String DIALECT_INFO              = "dialectInfo";
    public static final String INFO                      = "info";
    public static final String IS_UPLOADED_ITEM_REQUIRED = "isUploadedItemRequired";
    /**
     * Holds the JSON keys for every accessor, read by fixed index. Reordering the encoded table
     * changes which key each accessor reads.
     */
    private static final String[] lookupStrings;

    public RelationalDatastoreType() {
    }

    public RelationalDatastoreType(String string) {
        super(string);
    }

    public String getName() {
        try {
            // If info or dialect info is absent, getDialectInfo returns null and the call here
            // throws NullPointerException. The catch turns that into null.
            return this.getDialectInfo().getString(RelationalDatastoreType.lookupStrings[9]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public boolean isValid() {
        boolean b;
        // Checks id, name, user properties, admin properties, dialect class, factory class and
        // uploaded item id in that order, and the first null gives false. getAdminProperties,
        // getDialectClass and getDialectFactoryClass throw when dialect info is missing, and the
        // catch below maps that to false as well.
        try {
            if (this.getId() != null)
            {
                if (this.getName() != null)
                {
                    if (this.getUserDefinedProperties() != null)
                    {
                        if (this.getAdminProperties() != null) 
                        {
                            if (this.getDialectClass() != null) {
                                if (this.getDialectFactoryClass() != null) {
                                    // The uploaded item id comes from the info object, not from
                                    // dialect info, so a type is only valid once that id is
                                    // present there.
                                    b = (this.getUploadedItemId() != null);
                                    return b;
                                }
                                b = false;
                                return b;
                            }
                            b = false;
                            return b;
                        }
                        b = false;
                        return b;
                    }
                    b = false;
                    return b;
                }
                b = false;
                return b;
            }
            b = false;
            return b;
        }
        catch (Exception ex) {
            b = false;
        }
        return b;
    }

    public void setPath(String path) {
        this.put(RelationalDatastoreType.lookupStrings[6], path);
    }

    public String getPath() {
        return this.optString(RelationalDatastoreType.lookupStrings[8]);
    }

    public String getId() {
        try {
            return this.getDialectInfo().getString(RelationalDatastoreType.lookupStrings[15]);
        }
        catch (Exception ex) {
            // When the id key is absent, the name is used as the id, so the two can be equal. If
            // both are absent, the result is null.
            return this.getName();
        }
    }
    
    public JSONArray getUserDefinedProperties() 
    {
        try 
        {
            return this.getDialectInfo().getJSONArray(RelationalDatastoreType.lookupStrings[17]);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Scans the array in order and returns the first entry whose name key matches. There is no
     * exception handling here, so an element that is not a JSONObject, or a failing getString,
     * propagates to the caller.
     */
    public JSONObject getUserDefinedProperty(final String name) 
    {
        JSONArray jsonArray = this.getUserDefinedProperties();
        if (jsonArray != null) 
        {
            for (int index = 0; index < jsonArray.length(); ++index)
            {
                final JSONObject jsonObject = (JSONObject)jsonArray.get(index);
                if (jsonObject.getString(RelationalDatastoreType.lookupStrings[13]).equals(name)) {
                    return jsonObject;
                }
            }
        }
        return null;
    }

    public boolean isPropertyEncrypted(String name) 
    {
        final JSONObject userDefinedProperty = this.getUserDefinedProperty(name);
        // Gives false both when no property has this name and when the property lacks the encrypt
        // flag.
        return (userDefinedProperty != null) ? userDefinedProperty.optBoolean(RelationalDatastoreType.lookupStrings[7], false) : false;
    }

    public boolean isCustom() {
        // A type with no flag stored counts as custom.
        return this.optBoolean(RelationalDatastoreType.lookupStrings[12], true);
    }

    public void setIsCustom(final boolean isCustom) {
        this.put(RelationalDatastoreType.lookupStrings[14], isCustom);
    }

    public JSONObject getAdminProperties() {
        // There is no try block, so a missing info or dialect-info section propagates an exception
        // to the caller.
        return this.getDialectInfo().getJSONObject(RelationalDatastoreType.lookupStrings[18]);
    }

    public String getDialectClass() {
        return this.getDialectInfo().getString(RelationalDatastoreType.lookupStrings[16]);
    }

    public String getDialectFactoryClass() {
        return this.getDialectInfo().getString(RelationalDatastoreType.lookupStrings[3]);
    }

    public String getUploadedItemId() {
        try {
            return this.getInfo().getString(RelationalDatastoreType.lookupStrings[4]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public JSONArray getLibraryFileNames() 
    {
        try {
            return this.getInfo().getJSONArray(RelationalDatastoreType.lookupStrings[5]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public void setDialectInfo(final JSONObject dialectInfo) {
        // The info object must already exist. Otherwise getInfo returns null and put throws
        // NullPointerException.
        this.getInfo().put(RelationalDatastoreType.lookupStrings[10], dialectInfo);
    }

    public JSONObject getInfo() {
        try {
            return this.getJSONObject(RelationalDatastoreType.lookupStrings[0]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public JSONObject getDialectInfo() {
        try {
            return this.getInfo().getJSONObject(RelationalDatastoreType.lookupStrings[11]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a separate object with only name, id and user-defined properties. The other settings,
     * such as the admin properties and the dialect and factory classes, are left out.
     */
    public JSONObject getPublicJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(RelationalDatastoreType.lookupStrings[19], this.getName());
        jsonObject.put(RelationalDatastoreType.lookupStrings[21], this.getId());
        jsonObject.put(RelationalDatastoreType.lookupStrings[20], this.getUserDefinedProperties());
        return jsonObject;
    }

    public boolean isUploadedItemRequired() {
        try {
            JSONObject info = this.getInfo();
            JSONObject section = info.getJSONObject(RelationalDatastoreType.lookupStrings[2]);
            // The item counts as required unless the flag is explicitly false. A missing section
            // also lands in the catch and returns true.
            return section.optBoolean(RelationalDatastoreType.lookupStrings[1], true);
        }
        catch (Exception ex) {
            return true;
        }
    }

    static {
        // Encoded entries; each character is XORed with a repeating five-value key
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[22];
        
        int m;
        char ch;
        char[] chars;
        
        // Each string is decoded on its own, and the key position restarts for every entry because
        // i resets to zero.
        for (int n = 0; n < encoded.length; n++)
        {
            chars = encoded[n].toCharArray();
            
            for (int i = 0; i < chars.length; i++)
            {
                ch = chars[i];
                
                // The key value is chosen by character position modulo 5. For example, position 7
                // gives 7 % 5 = 2, so that character is XORed with 31.
                switch (i % 5) 
                { 
                   case 0:  m = 4;  break; 
                   case 1:  m = 54; break; 
                   case 2:  m = 31; break; 
                   case 3:  m = 72; break; 
                   default: m = 48; break; 
                }
                
                chars[i] = (char)(ch ^ m);
            }
            
            // Interning makes decoded keys share the same String instances as equal literals.
            decoded[n] = new String(chars).intern();
        }
        // The field is assigned only after all entries are decoded, so it is set exactly once.
        lookupStrings = decoded;
    }
}
