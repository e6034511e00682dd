package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the service and extension types of one runtime, and of its service providers.
 * A runtime's registry is the JSON file named after it in the types folder
 * ({@link PathFinder#getTypesDir()}), {@value #DEFAULT_RUNTIME}.json for the default runtime, read
 * once:
 * <pre>
 * {"providers": {name: {"type": type, "properties": {name: value}}},
 *  "serviceTypes": [{"name", "typeCLSID", "maxUploadFileSize", "allowedUploadFileTypes",
 *                    "properties": {name: default value}, "info": {name: value},
 *                    "extensions": [{"name", "maxUploadFileSize", "allowedUploadFileTypes",
 *                                    "properties", "info"}]}]}
 * </pre>
 * A runtime without a file registers nothing.
 */
public class TypeManager {

    public static final String DEFAULT_RUNTIME = "default";
    static final String PROVIDERS = "providers";
    static final String TYPE = "type";
    static final String SERVICE_TYPES = "serviceTypes";

    private static final Map<String, TypeManager> registries = new ConcurrentHashMap<String, TypeManager>();

    private final Map<String, ServiceTypeInfo> serviceTypes = new HashMap<String, ServiceTypeInfo>();
    private final Map<String, ProviderInfo> providers = new HashMap<String, ProviderInfo>();

    private TypeManager(File registry) {
        if (!registry.isFile()) {
            return;
        }
        JSONObject definition;
        try {
            definition = new JSONObject(FileUtil.readFileAsString(registry.getPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONArray types = definition.optJSONArray(SERVICE_TYPES);
        for (int i = 0; types != null && i < types.length(); i++) {
            ServiceTypeInfo type = new ServiceTypeInfo(types.getJSONObject(i));
            serviceTypes.put(type.getName(), type);
        }
        JSONObject providerDefinitions = definition.optJSONObject(PROVIDERS);
        for (String name : providerDefinitions == null ? new JSONObject().keySet() : providerDefinitions.keySet()) {
            JSONObject provider = providerDefinitions.getJSONObject(name);
            JSONObject props = provider.optJSONObject(TypeInfo.PROPERTIES);
            Map<String, String> properties = new HashMap<String, String>();
            if (props != null) {
                for (String key : props.keySet()) {
                    properties.put(key, props.getString(key));
                }
            }
            providers.put(name, new ProviderInfo(provider.optString(TYPE, null), properties));
        }
    }

    /** The default runtime's registry. */
    public static TypeManager getTypeManager() {
        return getTypeManager(DEFAULT_RUNTIME);
    }

    /** The runtime's registry; the default runtime's when none is named. */
    public static TypeManager getTypeManager(String runtime) {
        String name = (runtime == null || runtime.isEmpty()) ? DEFAULT_RUNTIME : runtime;
        File registry = new File(PathFinder.getTypesDir(), name + ".json");
        return registries.computeIfAbsent(registry.getPath(), path -> new TypeManager(registry));
    }

    /** The service type of that name, or null when it is not registered. */
    public ServiceTypeInfo getServiceTypeInfo(String serviceType) {
        return serviceTypes.get(serviceType);
    }

    /** The extension type of that service type, or null when either is not registered. */
    public ExtensionTypeInfo getExtensionTypeInfo(String serviceType, String extensionType) {
        ServiceTypeInfo service = serviceTypes.get(serviceType);
        return service == null ? null : service.getExtensionTypeInfo(extensionType);
    }

    /** The provider of that name, or null when it is not registered. */
    public ProviderInfo getProviderInfo(String provider) {
        return providers.get(provider);
    }
}
