/*
 * Tests the portal-backed identity store against a stub portal server holding two users. A token
 * for the publisher user is fetched from the stub's generateToken endpoint and placed in an admin
 * operation context, so role look-up reads it from the request. A folder store with a map service
 * and a feature service sourced from it then lets authorize be tried with a fast-path role, a
 * refused token and a real token. put writes one service into that store.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.FolderStores;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.stubs.portal.PortalServer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArcGISPortalIdentityStoreTest {

    @Test
    void rolesAndAuthorizationThroughThePortal(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The stub's users and roles come from this JSON; org.json's lenient parser accepts the
        // single quotes.
        PortalServer server = new PortalServer(new JSONObject("{'users':[{'username':'alice','password':'a',"
                + "'roles':['publisher']},{'username':'root','password':'r','roles':['administrator']}]}"), 0);
        try {
            // Gets a real token by posting form-encoded credentials to the stub and reading the
            // token field of its JSON reply.
            String token = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(server.getPortalUrl() + "/sharing/rest/generateToken"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("f=json&username=alice&password=a")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).getString("token");
            ArcGISPortalIdentityStore store = new ArcGISPortalIdentityStore();
            // initialize rejects a null settings map with a security exception; the real settings
            // follow.
            assertThrows(AGSSecurityException.class, () -> store.initialize(null));
            // The store gets the portal's URL and the administrator's credentials.
            store.initialize(Map.of(ArcGISPortal.PORTAL_URL, server.getPortalUrl(),
                    ArcGISPortal.ADMIN_USERNAME, "root", ArcGISPortal.ADMIN_PASSWORD, "r"));

            // The request properties are read under hidden keys (""): the request URL and the referer
            // both come from key "", and "authorize using federation" is never set, so the roles are
            // those of the request's token, whoever is asked for.
            List<String> roles = new ArrayList<String>();
            // The context is attached to the current thread so getRolesForUser, run on the same
            // thread, can read the request from it. Detaching in finally keeps the context away
            // from later code on this thread.
            AdminOperationContextManager.attachCurrentThreadToContext(
                    new AdminOperationContext(Map.of("", "http://127.0.0.1/rest/services?token=" + token)));
            try {
                // Returns false yet fills the list it is given, so the roles are read from the
                // list rather than from the result.
                assertFalse(store.getRolesForUser("root", roles, null, 0));
            } finally {
                AdminOperationContextManager.detachCurrentThreadFromContext();
            }
            assertEquals(List.of("publisher"), roles);

            // Puts feature service f, sourced from map service src, into a folder store, so
            // authorize has a source service to look up.
            ConfigStore configStore = FolderStores.create(home.resolve("store"));
            put(configStore, "src", "MapServer", null);
            put(configStore, "f", "FeatureServer", "src.MapServer");
            // The singleton ServiceManager is initialized on this store before any authorize call.
            ServiceManager.getInstance().initialize(configStore, null);
            // Names service f of type FeatureServer in the same folder that put writes to.
            Resource feature = new Resource("", "f", "FeatureServer");

            // The fast path's role is hidden (""): only a role list holding "" passes at once.
            assertTrue(store.authorize(token, null, null, List.of(""), feature, null, true));

            // A token the portal refuses makes the relational source unreachable.
            AGSSecurityException refused = assertThrows(AGSSecurityException.class,
                    () -> store.authorize("nope", null, null, List.of("publisher"), feature, null, true));
            // The message names the resource as name/type, here f/FeatureServer.
            assertEquals(AgsadminLogCode.SERVICE_UNAVAILABLE.params("f/FeatureServer").message(), refused.getMessage());

            // Otherwise the federated look-up asks the site for its security settings; the site is never
            // ready (its connection file's name is hidden), so authorization stops there.
            AGSSecurityException notReady = assertThrows(AGSSecurityException.class,
                    () -> store.authorize(token, null, null, List.of("publisher"), feature, null, true));
            // The site's own failure is kept as the cause of the security exception.
            assertInstanceOf(AdminException.class, notReady.getCause());
            assertEquals(AgsadminLogCode.SITE_NOT_READY.message(), notReady.getCause().getMessage());
        } finally {
            // Stops the stub even when an assertion fails.
            server.stop();
        }
    }

    private static void put(ConfigStore store, String name, String type, String source) throws Exception {
        Service service = new Service(new ServiceTypeInfo(type));
        service.setName(name);
        if (source != null) {
            // The sourceService property, written as name.type, ties a service to its source; only
            // f gets one.
            service.setServiceProperty("sourceService", source);
        }
        // Each service goes into the same folder that the resource above names.
        store.putService("", service);
    }
}
