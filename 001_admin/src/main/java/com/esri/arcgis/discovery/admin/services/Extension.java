/*
 * Holds the settings of one extension attached to a service: its type, parent service type,
 * enabled flag, capabilities, upload limits, named properties and info strings. An instance is
 * filled either from registered type information, with property defaults, or from a JSON object,
 * and toJSON writes it back out. The upload limit getters named Computed fall back to the type
 * registry for a given runtime when the stored value is unset. The getters that return maps and
 * name sets return copies, so callers cannot change the stored maps through them.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Extension {
    
	public static final String EXTENSION = "";
	public static final String TYPE_NAME = "";
	public static final String PROPERTIES = "";
	public static final String INFO = "";
	public static final String ENABLED = "";
	public static final String CAPABILITIES = "";

    protected String type = null;
    protected String serviceType = null;
    protected boolean bEnabled = false;
    /**
     * Taken from the type info's info property when built from type information, or read
     * optionally from JSON.
     */
    protected String capabilities = null;
    /**
     * Zero means unset; getComputedMaxUploadFileSize then asks the type registry.
     */
    private long maxUploadFileSize = 0;
    /**
     * Null or empty means unset; getComputedAllowedUploadFileTypes then asks the type registry.
     */
    private String allowedUploadFileTypes = "";
    /**
     * Property name to value. Entries built from type information never hold null, because null
     * defaults become an empty string.
     */
    private Map<String, String> extensionProperties;
    /**
     * Only filled through setInfoString; toJSON writes it only when it has entries.
     */
    private Map<String, String> infoStrings;
    
	/**
	 * The code reads JSON keys by fixed position in this array, so entries must keep their order;
	 * toJSON and the JSON constructor use different positions for the same fields.
	 */
	private static final String[] lookupStrings = {
            unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble(""),
            unscramble(""), unscramble(""), unscramble(""), unscramble("") };

    // Stored strings are XOR-scrambled with a repeating five-value key.
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Looks up the service type, then the extension type under that service's registered name. A
     * missing service type or extension type raises its own error, but every failure, those two
     * included, is rethrown as SERVICE_EXT_CREATE_FAIL with the original exception as its cause.
     */
    public Extension(String serviceType, String extensionType) throws Exception {
        extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();

        try {
            this.serviceType = serviceType;

            TypeManager typeManager = TypeManager.getTypeManager();
            ServiceTypeInfo stInfo = typeManager.getServiceTypeInfo(serviceType);
            if (stInfo == null) {
                throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED
                        .params(serviceType).message());
            }

            ExtensionTypeInfo typeInfo = typeManager.getExtensionTypeInfo(stInfo.getName(),
                    extensionType);
            if (typeInfo == null) {
                throw new Exception(AgsadminLogCode.SERVICE_EXT_TYPE_NOT_REGISTERED
                        .params(extensionType, serviceType).message());
            }

            // Overwrites the serviceType assigned above with the parent service type held by the
            // type info.
            applyTypeInfo(typeInfo);
        } catch (Exception e) {
            throw new Exception(AgsadminLogCode.SERVICE_EXT_CREATE_FAIL.message(), e);
        }
    }

    public Extension(ExtensionTypeInfo typeInfo) {
    	extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();
    	applyTypeInfo(typeInfo);
    }

    /**
     * Copies every declared property with its default value, where a null default becomes an empty
     * string, then takes type, parent service type and capabilities from the type info. bEnabled,
     * maxUploadFileSize and allowedUploadFileTypes are left at false, 0 and empty, so the Computed
     * getters will consult the registry.
     */
    private void applyTypeInfo(ExtensionTypeInfo typeInfo) {
        Map<String, PropertyInfo> props = typeInfo.getAllObjectProperties();
        if (!props.isEmpty()) {
			Collection<PropertyInfo> values = props.values();
			for (PropertyInfo pInfo : values) {
				String value = pInfo.defaultValue == null ? ""
						: pInfo.defaultValue;
				extensionProperties.put(pInfo.name, value);				        
			}
        }

        type = typeInfo.getName();
        serviceType = typeInfo.getParentServiceType();
        capabilities = typeInfo
                .getInfoProperty(lookupStrings[19]);
    }

    /**
     * Both arguments are checked for null first, and a JSON object lacking the required attribute
     * is rejected before any field is set. The type is read with getString, so it must be present,
     * while enabled and capabilities fall back to the optional defaults when absent.
     */
    public Extension(String serviceType, JSONObject jsonObj) throws Exception {
        extensionProperties = new HashMap<String, String>();
        infoStrings = new HashMap<String, String>();

        Args.checkForNull(new Object[] { jsonObj });
        Args.checkForNull(new Object[] { serviceType });

        if (jsonObj.isNull(lookupStrings[13])) {
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR
                    .params(lookupStrings[18], lookupStrings[12])
                    .message());
        }

        try {
            type = jsonObj.getString(lookupStrings[9]);
            this.serviceType = serviceType;
            this.bEnabled = jsonObj.optBoolean(lookupStrings[8]);

            this.capabilities = jsonObj.optString(lookupStrings[14]);
            // The upload size and file types are set only when their keys are present; otherwise
            // they keep 0 and an empty string.
            if(jsonObj.has(lookupStrings[10]))
            	this.maxUploadFileSize = jsonObj.getLong(lookupStrings[16]);
        } catch (Exception e) {
            throw e;
        }

        try {
            if(jsonObj.has(lookupStrings[15]))
             this.allowedUploadFileTypes = jsonObj.getString(lookupStrings[17]);
        } catch (Exception e) {
            throw e;
        }
        
        // optJSONObject returns null when the key is absent or not an object, leaving the property
        // map empty; no type defaults are filled in on this path.
        JSONObject propsObj = jsonObj.optJSONObject(lookupStrings[11]);
        if (propsObj != null) {
            Iterator<String> iter = propsObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each value is read with getString, so every property is stored as a string.
                String value = propsObj.getString(key);
                extensionProperties.put(key, value);
            }
        }
    }

    public long getMaxUploadFileSize() {
		return this.maxUploadFileSize;
	}
    
    /**
     * A stored size is returned as is; only 0 triggers a registry lookup for the named runtime,
     * using this extension's service type and type name.
     */
    public long getComputedMaxUploadFileSize(String sRuntimeName) {
		if (maxUploadFileSize == 0) {
			TypeManager typeManager = TypeManager.getTypeManager(sRuntimeName);
			TypeInfo ext = typeManager.getExtensionTypeInfo(serviceType, type);
			return ext.getMaxUploadFileSize();
		} else
			return maxUploadFileSize;
	}

    public void setAllowedUploadFileTypes(String uploadTypes) {
		this.allowedUploadFileTypes = uploadTypes;
	}

	/**
	 * Both null and an empty string count as unset and trigger the registry lookup; any other
	 * value is returned unchanged.
	 */
	public String getComputedAllowedUploadFileTypes(String sRuntimeName) {
		if(allowedUploadFileTypes == null || allowedUploadFileTypes.equals(""))
		{
			TypeManager typeManager = TypeManager.getTypeManager(sRuntimeName);
			TypeInfo ext = typeManager.getExtensionTypeInfo(serviceType, type);
			return ext.getAllowedUploadFileTypes();
		}
	
		else
			return allowedUploadFileTypes;
	}

	public String getAllowedUploadFileTypes() {
		return this.allowedUploadFileTypes;
	}

	public String getType() {
        return this.type;
    }

    public void setType(String typeName) {
        this.type = typeName;
    }

    public boolean isEnabled() {
        return this.bEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.bEnabled = enabled;
    }

    public String getCapabilities() {
        return this.capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Returns a copy, so changes to the returned map do not reach this extension.
     */
    public Map<String, String> getInfoStrings() {
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(infoStrings);
        return clone;
    }

    public String getInfoString(String sName) {
        return infoStrings.get(sName);
    }

    /**
     * Replaces any existing value stored under the same name.
     */
    public void setInfoString(String sName, String sValue) throws Exception {
        infoStrings.put(sName, sValue);
    }

    /**
     * Returns a copy of the property map, so callers cannot change the stored properties through
     * it.
     */
    public Map<String, String> getExtensionProperties() {
        Map<String, String> clone = new HashMap<String, String>();
        clone.putAll(extensionProperties);
        return clone;
    }

    public String getExtensionProperty(String propName) {
        return extensionProperties.get(propName);
    }

    public void setExtensionProperty(String name, String value) throws Exception {
        extensionProperties.put(name, value);
    }

    /**
     * A new set, so removing names from it does not remove properties.
     */
    public Set<String> getExtensionPropertyNames() {
        return new HashSet<String>(extensionProperties.keySet());
    }

    /**
     * Writes the stored values, not the Computed ones, so an unset upload size is written as 0.
     * The enabled flag is written as the string "true" or "false", not as a boolean.
     */
    public JSONObject toJSON(boolean includeAbsolutePaths) throws Exception {
        JSONObject obj = new JSONObject();

        try {
            obj.put(lookupStrings[7], this.type);
            obj.put(lookupStrings[4], this.capabilities);
            obj.put(lookupStrings[0], String.valueOf(this.bEnabled));
            obj.put(lookupStrings[6], getMaxUploadFileSize());
            obj.put(lookupStrings[5], getAllowedUploadFileTypes());

            if (infoStrings != null && !infoStrings.isEmpty()) {
                JSONObject infoObj = new JSONObject(infoStrings);
                obj.put(lookupStrings[2], infoObj);
            }
        }
 catch (Exception e) {
            throw e;
        }

        // Property names are written with a lower-case first letter
        JSONObject propsObj = new JSONObject();
        Iterator<String> iter = extensionProperties.keySet().iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            // Only the first character is lowered, so "MaxRecords" becomes "maxRecords"; an empty
            // property name makes charAt(0) throw.
            String key = String.valueOf(name.charAt(0)).toLowerCase()
                    + name.substring(1);
            propsObj.put(key, extensionProperties.get(name));
        }

        try {
            // With absolute paths requested, the property object is passed through
            // ServerDirectory.externalizeServerDirPaths and stored under a different key position
            // than the plain property object.
            if (includeAbsolutePaths) {
                obj.put(lookupStrings[3], ServerDirectory
                        .externalizeServerDirPaths(propsObj));
            } else {
                obj.put(lookupStrings[1], propsObj);
            }
        } catch (Exception e) {
            throw e;
        }

        return obj;
    }

    /**
     * Parses the string first, so malformed JSON fails before the constructor's checks run.
     */
    public static Extension fromJSONString(String serviceType, String jsonString)
            throws Exception {
        return new Extension(serviceType, new JSONObject(jsonString));
    }

}
