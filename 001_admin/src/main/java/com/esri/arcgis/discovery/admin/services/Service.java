package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service of the site: its name and type, the provider (runtime) that runs it, its description
 * and capabilities, the cluster it runs on and the state it is configured to be in, its instance
 * pool (instances per machine, and the seconds a request may wait for, hold and leave idle an
 * instance), its properties (text by name), its extensions (by type), the JSON properties that
 * some types keep, its portal properties, the services it manages and its item info. Its record
 * is the JSON object {@link #toJSON} makes; the extensions are in their own JSON form
 * ({@link Extension#toJSON}).
 */
public class Service {

    /** The provider of the services that runtime 11 runs. */
    public static final String RUNTIME_11_PROVIDER = "Runtime11";

    static final String SERVICE_NAME = "serviceName";
    static final String TYPE = "type";
    static final String PROVIDER = "provider";
    static final String DESCRIPTION = "description";
    static final String CAPABILITIES = "capabilities";
    static final String CLUSTER_NAME = "clusterName";
    static final String CONFIGURED_STATE = "configuredState";
    static final String MIN_INSTANCES_PER_NODE = "minInstancesPerNode";
    static final String MAX_INSTANCES_PER_NODE = "maxInstancesPerNode";
    static final String MAX_WAIT_TIME = "maxWaitTime";
    static final String MAX_IDLE_TIME = "maxIdleTime";
    static final String MAX_USAGE_TIME = "maxUsageTime";
    static final String PROPERTIES = "properties";
    static final String EXTENSIONS = "extensions";
    static final String JSON_PROPERTIES = "jsonProperties";
    static final String PORTAL_PROPERTIES = "portalProperties";
    static final String MANAGED_SERVICES = "managedServices";
    static final String ITEM_INFO = "itemInfo";
    static final String SUMMARY = "summary";
    static final String TAGS = "tags";
    static final String ACCESS_INFORMATION = "accessInformation";
    static final String THUMBNAIL = "thumbnail";
    /** The service property that marks a service as deprecated. */
    static final String DEPRECATED = "deprecated";

    private String name = null;
    private final String type;
    private String provider = null;
    private String description = null;
    private String capabilities = null;
    private String clusterName = null;
    private State configuredState = State.STOPPED;
    private int minInstancesPerNode = 1;
    private int maxInstancesPerNode = 2;
    private int maxWaitTime = 60;
    private int maxIdleTime = 1800;
    private int maxUsageTime = 600;
    private final Map<String, String> serviceProperties = new LinkedHashMap<String, String>();
    private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
    private JSONObject jsonProperties = null;
    private PortalProperties portalProperties = null;
    private JSONArray managedServices = new JSONArray();
    private String itemInfoDescription = null;
    private String itemInfoSummary = null;
    private List<String> itemInfoTags = new ArrayList<String>();
    private String itemInfoAccessInformation = null;
    private String itemInfoThumbnailFile = null;

    /** A new service of the type, its properties at the type's defaults. */
    public Service(ServiceTypeInfo typeInfo) {
        this.type = typeInfo.getName();
        for (PropertyInfo property : typeInfo.getAllObjectProperties().values()) {
            serviceProperties.put(property.name, property.defaultValue == null ? "" : property.defaultValue);
        }
    }

    /** Whether the provider is runtime 11's. */
    public static boolean isRuntime11(String provider) {
        return RUNTIME_11_PROVIDER.equalsIgnoreCase(provider);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public State getConfiguredState() {
        return configuredState;
    }

    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    public int getMinInstancesPerNode() {
        return minInstancesPerNode;
    }

    public void setMinInstancesPerNode(int minInstancesPerNode) {
        this.minInstancesPerNode = minInstancesPerNode;
    }

    public int getMaxInstancesPerNode() {
        return maxInstancesPerNode;
    }

    public void setMaxInstancesPerNode(int maxInstancesPerNode) {
        this.maxInstancesPerNode = maxInstancesPerNode;
    }

    public int getMaxWaitTime() {
        return maxWaitTime;
    }

    public void setMaxWaitTime(int maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public int getMaxUsageTime() {
        return maxUsageTime;
    }

    public void setMaxUsageTime(int maxUsageTime) {
        this.maxUsageTime = maxUsageTime;
    }

    /** The service's properties by name (a copy). */
    public Map<String, String> getServiceProperties() {
        return new LinkedHashMap<String, String>(serviceProperties);
    }

    /** The service property of that name, or null. */
    public String getServiceProperty(String propertyName) {
        return serviceProperties.get(propertyName);
    }

    public void setServiceProperty(String propertyName, String value) {
        serviceProperties.put(propertyName, value);
    }

    /** Whether the service property {@value #DEPRECATED} is true. */
    public boolean isDeprecated() {
        return Boolean.parseBoolean(serviceProperties.get(DEPRECATED));
    }

    /** The service's extensions by type (a copy). */
    public Map<String, Extension> getAllExtensions() {
        return new LinkedHashMap<String, Extension>(extensions);
    }

    public void addExtension(Extension extension) {
        extensions.put(extension.getType(), extension);
    }

    public JSONObject getJsonProperties() {
        return jsonProperties;
    }

    public void setJSONProperties(JSONObject jsonProperties) {
        this.jsonProperties = jsonProperties;
    }

    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    /** The id of the first portal item that stands for the service, or null. */
    public String getPortalItemId() {
        JSONArray items = portalProperties == null ? null : portalProperties.optJSONArray(PortalProperties.PORTAL_ITEMS);
        JSONObject item = items == null ? null : items.optJSONObject(0);
        return item == null ? null : item.optString(PortalProperties.ITEM_ID, null);
    }

    /** Whether the service manages other services (whose pool settings follow its own). */
    public boolean isManagedServiceAvailable() {
        return managedServices.length() > 0;
    }

    /** The names of the services it manages. */
    public JSONArray getManagedServices() {
        return managedServices;
    }

    /** Takes over the other service's properties and extensions that this one does not have. */
    public void mergeServiceProperties(Service other) {
        for (Map.Entry<String, String> property : other.serviceProperties.entrySet()) {
            serviceProperties.putIfAbsent(property.getKey(), property.getValue());
        }
        for (Map.Entry<String, Extension> extension : other.extensions.entrySet()) {
            extensions.putIfAbsent(extension.getKey(), extension.getValue());
        }
    }

    public String getItemInfoDescription() {
        return itemInfoDescription;
    }

    public void setItemInfoDescription(String itemInfoDescription) {
        this.itemInfoDescription = itemInfoDescription;
    }

    public String getItemInfoSummary() {
        return itemInfoSummary;
    }

    public void setItemInfoSummary(String itemInfoSummary) {
        this.itemInfoSummary = itemInfoSummary;
    }

    public List<String> getItemInfoTags() {
        return itemInfoTags;
    }

    public void setItemInfoTags(List<String> itemInfoTags) {
        this.itemInfoTags = itemInfoTags;
    }

    public void setItemInfoAccessInformation(String itemInfoAccessInformation) {
        this.itemInfoAccessInformation = itemInfoAccessInformation;
    }

    public String getItemInfoThumbnailFile() {
        return itemInfoThumbnailFile;
    }

    public void setItemInfoThumbnailFile(String itemInfoThumbnailFile) {
        this.itemInfoThumbnailFile = itemInfoThumbnailFile;
    }

    public static JSONObject toJSON(Service service) throws Exception {
        JSONArray extensions = new JSONArray();
        for (Extension extension : service.extensions.values()) {
            extensions.put(extension.toJSON(false));
        }
        JSONObject itemInfo = new JSONObject();
        itemInfo.putOpt(DESCRIPTION, service.itemInfoDescription);
        itemInfo.putOpt(SUMMARY, service.itemInfoSummary);
        itemInfo.putOpt(TAGS, service.itemInfoTags);
        itemInfo.putOpt(ACCESS_INFORMATION, service.itemInfoAccessInformation);
        itemInfo.putOpt(THUMBNAIL, service.itemInfoThumbnailFile);
        JSONObject json = new JSONObject().put(TYPE, service.type).put(CONFIGURED_STATE, service.configuredState.name())
                .put(MIN_INSTANCES_PER_NODE, service.minInstancesPerNode)
                .put(MAX_INSTANCES_PER_NODE, service.maxInstancesPerNode).put(MAX_WAIT_TIME, service.maxWaitTime)
                .put(MAX_IDLE_TIME, service.maxIdleTime).put(MAX_USAGE_TIME, service.maxUsageTime)
                .put(PROPERTIES, service.serviceProperties).put(EXTENSIONS, extensions)
                .put(MANAGED_SERVICES, service.managedServices).put(ITEM_INFO, itemInfo);
        json.putOpt(SERVICE_NAME, service.name);
        json.putOpt(PROVIDER, service.provider);
        json.putOpt(DESCRIPTION, service.description);
        json.putOpt(CAPABILITIES, service.capabilities);
        json.putOpt(CLUSTER_NAME, service.clusterName);
        json.putOpt(JSON_PROPERTIES, service.jsonProperties);
        json.putOpt(PORTAL_PROPERTIES, service.portalProperties);
        return json;
    }

    /** The service that the JSON object of {@link #toJSON} describes. */
    public static Service fromJSONString(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Service service = new Service(new ServiceTypeInfo(object.getString(TYPE)));
        service.name = object.optString(SERVICE_NAME, null);
        service.provider = object.optString(PROVIDER, null);
        service.description = object.optString(DESCRIPTION, null);
        service.capabilities = object.optString(CAPABILITIES, null);
        service.clusterName = object.optString(CLUSTER_NAME, null);
        service.configuredState = State.valueOf(object.getString(CONFIGURED_STATE));
        service.minInstancesPerNode = object.getInt(MIN_INSTANCES_PER_NODE);
        service.maxInstancesPerNode = object.getInt(MAX_INSTANCES_PER_NODE);
        service.maxWaitTime = object.getInt(MAX_WAIT_TIME);
        service.maxIdleTime = object.getInt(MAX_IDLE_TIME);
        service.maxUsageTime = object.getInt(MAX_USAGE_TIME);
        JSONObject properties = object.getJSONObject(PROPERTIES);
        for (String key : properties.keySet()) {
            service.serviceProperties.put(key, properties.getString(key));
        }
        JSONArray extensions = object.getJSONArray(EXTENSIONS);
        for (int i = 0; i < extensions.length(); i++) {
            service.addExtension(Extension.fromJSONString(service.type, extensions.get(i).toString()));
        }
        service.jsonProperties = object.optJSONObject(JSON_PROPERTIES);
        JSONObject portal = object.optJSONObject(PORTAL_PROPERTIES);
        service.portalProperties = portal == null ? null : new PortalProperties(portal.toString());
        service.managedServices = object.getJSONArray(MANAGED_SERVICES);
        JSONObject itemInfo = object.getJSONObject(ITEM_INFO);
        service.itemInfoDescription = itemInfo.optString(DESCRIPTION, null);
        service.itemInfoSummary = itemInfo.optString(SUMMARY, null);
        JSONArray tags = itemInfo.optJSONArray(TAGS);
        for (int i = 0; tags != null && i < tags.length(); i++) {
            service.itemInfoTags.add(tags.getString(i));
        }
        service.itemInfoAccessInformation = itemInfo.optString(ACCESS_INFORMATION, null);
        service.itemInfoThumbnailFile = itemInfo.optString(THUMBNAIL, null);
        return service;
    }
}
