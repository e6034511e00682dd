/*
 * Runs one service instance as a single object inside its own high-isolation server context. init
 * only records the folder-qualified name and the configuration. start looks up the type's class
 * id, opens the context and creates the object from a copy of the service properties.
 * handleRequest forwards each request to that object, and uninit then stop shut the object down
 * and release the context. A request sent before start or after uninit is refused with an
 * IllegalStateException.
 */
package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.util.HashMap;
import java.util.Map;


/**
 * The default service instance: a server-object process of its own (a high-isolation server
 * context) holding one object of the class the service type names (its type CLSID), which handles
 * the requests. The object gets the service's properties.
 */
public class ArcSOCGISService implements GISService {

    /**
     * Built by init: folder "maps", name "Roads" and type "MapServer" give "maps/Roads.MapServer",
     * and a null or empty folder gives "Roads.MapServer"; it also names the server context.
     */
    private String fqName;
    private Service config;
    private ServerContext context;
    private UtilityObject object;

    public ArcSOCGISService() {
    }

    @Override
    public void init(String folder, String name, String type, Service config) throws Exception {
        this.fqName = (folder == null || folder.isEmpty() ? "" : folder + "/") + name + "." + type;
        this.config = config;
    }

    @Override
    public void start() throws Exception {
        ServiceTypeInfo typeInfo = TypeManager.getTypeManager().getServiceTypeInfo(config.getType());
        // A type with no type info or no class id fails here, before any server context is
        // created.
        if (typeInfo == null || typeInfo.getTypeCLSID() == null) {
            throw new Exception("No server object class for the service type " + config.getType());
        }
        context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
                fqName, null);
        try {
            // The properties are copied into a new map rather than passing the configuration's own
            // map.
            Map<String, String> properties = new HashMap<String, String>(config.getServiceProperties());
            object = context.createUtilityObject(typeInfo.getTypeCLSID(), properties);
        } catch (Exception e) {
            // The context is ended and cleared if the object cannot be made, so a later stop does
            // not release it again.
            context.terminate();
            context = null;
            throw e;
        }
    }

    @Override
    public Response handleRequest(Request request) throws Exception {
        if (object == null) {
            throw new IllegalStateException("The service " + fqName + " is not started");
        }
        return object.handleRequest(request);
    }

    @Override
    public void uninit() throws Exception {
        if (object != null) {
            UtilityObject o = object;
            // The field is cleared before shutdown, so a second uninit does nothing even if this
            // shutdown throws.
            object = null;
            o.shutdown();
        }
    }

    @Override
    public void stop() throws Exception {
        if (context != null) {
            ServerContext c = context;
            // The field is cleared before release, so stop can be called more than once.
            context = null;
            c.release();
        }
    }
}
