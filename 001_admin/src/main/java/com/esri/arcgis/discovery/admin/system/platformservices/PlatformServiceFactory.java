package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes platform services from their JSON configuration. The configuration's {@value #TYPE} (a
 * {@link PlatformServiceType} name) picks the class of the service, which is looked up by name in
 * this package; the service is made and initialized with the configuration.
 */
public class PlatformServiceFactory {

    public static final String TYPE = "type";

    private static final Map<PlatformServiceType, String> classNames = new EnumMap<PlatformServiceType, String>(PlatformServiceType.class);
    static {
        classNames.put(PlatformServiceType.MESSAGE_BUS, "RabbitMQ");
        classNames.put(PlatformServiceType.COMPUTE_PLATFORM, "Spark");
        classNames.put(PlatformServiceType.SYNCHRONIZATION_SERVICE, "ZooKeeper");
    }

    private static final PlatformServiceFactory instance = new PlatformServiceFactory();

    public static PlatformServiceFactory getInstance() {
        return instance;
    }

    /** The service the configuration describes; refused when its type is missing or unknown, or the service cannot be made. */
    public PlatformService create(JSONObject config) throws AdminException {
        try {
            PlatformServiceType type = PlatformServiceType.valueOf(config.getString(TYPE));
            PlatformService service = Class.forName(PlatformServiceFactory.class.getPackage().getName() + "." + classNames.get(type))
                    .asSubclass(PlatformService.class).getDeclaredConstructor().newInstance();
            service.initialize(config);
            return service;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new AdminException(e);
        }
    }
}
