package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.Map;

/**
 * An identity store kept by a .NET membership provider. The provider is a utility object, created by
 * its class name in a high-isolation server context of its own on the first request, and given the
 * store's properties; it lives until {@link #cleanup()}.
 */
public abstract class DotNetStoreBase {

    private ServerContext context = null;
    private UtilityObject provider = null;

    public DotNetStoreBase() {
    }

    public abstract String getProviderClassName();

    public abstract Map<String, String> getProperties();

    /** Sends the request to the provider; a failure the provider reports in its response is thrown. */
    protected synchronized Response handleRequest(Request request) throws Exception {
        if (provider == null) {
            ServerContext newContext = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1,
                    EsriProductCode.SERVER, getProviderClassName(), null);
            try {
                provider = newContext.createUtilityObject(getProviderClassName(), getProperties());
            } catch (Exception e) {
                newContext.terminate();
                throw e;
            }
            context = newContext;
        }
        Response response = provider.handleRequest(request);
        Throwable failure = response.getException();
        if (failure instanceof Exception)
            throw (Exception) failure;
        if (failure != null)
            throw new AGSException(failure);
        return response;
    }

    /** Shuts the provider down and ends its server context. */
    public synchronized void cleanup() throws Exception {
        UtilityObject oldProvider = provider;
        ServerContext oldContext = context;
        provider = null;
        context = null;
        try {
            if (oldProvider != null)
                oldProvider.shutdown();
        } finally {
            if (oldContext != null)
                oldContext.terminate();
        }
    }
}
