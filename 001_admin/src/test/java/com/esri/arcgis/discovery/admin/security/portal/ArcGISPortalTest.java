/*
 * Starts a local stub portal seeded from DATA and gets a token for alice over plain HTTP. It then
 * drives the portal client through mode detection, role lookup by token and by admin credentials,
 * filtered and offset role listing, token validation and item relationships. The stub is stopped
 * in the finally block, so it is shut down even when an assertion fails.
 */
package com.esri.arcgis.discovery.admin.security.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.stubs.portal.PortalServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ArcGISPortalTest {

    /**
     * Seed data: alice owns i1 and is a publisher, root owns i2 and is an administrator, and three
     * roles exist in total.
     */
    private static final String DATA = "{'portalMode':'multitenant',"
            + "'users':[{'username':'alice','password':'a','roles':['publisher']},"
            + "{'username':'root','password':'r','roles':['administrator']}],"
            + "'roles':[{'name':'administrator'},{'name':'publisher'},{'name':'viewer'}],"
            + "'items':[{'id':'i1','owner':'alice'},{'id':'i2','owner':'root'}]}";

    @Test
    void rolesTokensAndRelationshipsComeFromThePortal() throws Exception {
        PortalServer server = new PortalServer(new JSONObject(DATA), 0);
        try {
            // The token is issued for this referer. The second getRolesForUser call, made with a
            // different referer, is refused.
            String referer = "https://site.example/app";
            String token = new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(server.getPortalUrl() + "/sharing/rest/generateToken"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("f=json&username=alice&password=a&referer=" + referer))
                    .build(), HttpResponse.BodyHandlers.ofString()).body()).getString("token");
            ArcGISPortal portal = ArcGISPortal.getArcGISPortal(Map.of(ArcGISPortal.PORTAL_URL, server.getPortalUrl(),
                    ArcGISPortal.ADMIN_USERNAME, "root", ArcGISPortal.ADMIN_PASSWORD, "r"));
            portal.testConnection(null, null);
            assertEquals(ArcGISPortalMode.MULTI_TENANT, portal.getPortalMode());

            assertEquals(List.of("publisher"),
                    portal.getRolesForUser("http://127.0.0.1/rest/services?f=json&token=" + token, referer));
            assertThrows(AGSSecurityException.class,
                    () -> portal.getRolesForUser("http://127.0.0.1/rest/services?token=" + token, "https://elsewhere"));
            assertEquals(List.of("publisher"), portal.getRolesForOtherUserUsingAdminCredentials("alice", null, null));
            List<Role> roles = new ArrayList<Role>();
            // getAllRoles appends to the list it is given. The filter "PUB" matches publisher
            // regardless of case. The numeric overload with 2 then adds viewer, the third role in
            // the seed data, which gives the two names checked below.
            portal.getAllRoles(roles, "PUB", 10);
            portal.getAllRoles(roles, 2, 10);
            assertEquals(List.of("publisher", "viewer"), roles.stream().map(Role::getName).toList());
            assertEquals(3, portal.getTotalRoles());
            // getRole needs the exact name: "view" is only a prefix of viewer, so the lookup finds
            // nothing.
            assertNull(portal.getRole("view"));
            assertEquals("alice", portal.validateToken(token, referer).getUsername());

            // alice's token may relate her own item i1 to i2, and the stub records the link as
            // type:target. The reverse call from i2, which root owns, is refused.
            portal.addRelationship("i1", "i2", "Service2Data", null, token, referer);
            assertEquals(List.of("Service2Data:i2"), server.getRelationships("i1"));
            assertThrows(AGSSecurityException.class,
                    () -> portal.addRelationship("i2", "i1", "Service2Data", null, token, referer));
        } finally {
            server.stop();
        }
    }
}
