/*
 * Stand-in for the portal that the site federates with (a separate server product): a small HTTP
 * server answering the portal client's (admin.security.portal.ArcGISPortal) requests from the users,
 * roles and items it is given.
 */
package com.esri.arcgis.discovery.stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code java PortalServer <data.json> [port]} serves {@code http://127.0.0.1:<port>/portal} (port 0, the
 * default, picks a free one; the URL is printed). The data:
 * {@code {"portalMode": "singletenant", "users": [{"username", "password", "roles": [..]}],
 * "roles": [{"name"}], "items": [{"id", "owner"}]}}. Under {@code /portal/sharing/rest} it answers
 * (form parameters, JSON answers, errors as {@code {"error": {"code", "message"}}}):
 * {@code generateToken} (username, password, referer; the token is then good only with that Referer),
 * {@code portals/self}, {@code portals/self/roles} (start, num, filter; administrators only),
 * {@code community/self}, {@code community/users/<name>} (administrators only) and
 * {@code content/items/<id>/addRelationship} (destinationItemId, relationshipType, owner; the item's
 * owner or an administrator).
 */
public class PortalServer {

    private static final String ADMIN_ROLE = "administrator";
    private static final long TOKEN_MINUTES = 60;

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>(); // token -> user, referer, expiry
    private final Map<String, List<String>> relationships = new ConcurrentHashMap<String, List<String>>();

    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public PortalServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/portal/sharing/rest/", this::handle);
        server.start();
    }

    public String getPortalUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/portal";
    }

    /** The "type:destination" relationships added to the item. */
    public List<String> getRelationships(String itemId) {
        return relationships.getOrDefault(itemId, new ArrayList<String>());
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Path.of(args[0])), StandardCharsets.UTF_8));
        PortalServer portal = new PortalServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(portal.getPortalUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath().substring("/portal/sharing/rest/".length());
            answer = answer(path.split("/"), params(exchange), exchange.getRequestHeaders().getFirst("Referer"));
        } catch (Refusal refusal) {
            status = refusal.code;
            answer = new JSONObject().put("error", new JSONObject().put("code", refusal.code).put("message", refusal.getMessage()));
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("error", new JSONObject().put("code", 400).put("message", String.valueOf(e)));
        }
        // Every answer is JSON whatever the f parameter says, whereas the public REST API answers
        // in HTML unless f asks for JSON.
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private JSONObject answer(String[] path, Map<String, String> params, String referer) throws Refusal {
        String op = String.join("/", path);
        if (op.equals("generateToken"))
            return generateToken(params);
        if (op.equals("portals/self"))
            return new JSONObject().put("portalMode", data.optString("portalMode", "singletenant"))
                    .put("owningSystemUrl", data.optString("owningSystemUrl", getPortalUrl())).put("tokenServicesUrl",
                            data.optString("tokenServicesUrl", getPortalUrl() + "/sharing/rest/generateToken"));
        JSONObject user = userOf(params.get("token"), referer);
        if (op.equals("community/self"))
            return describe(user).put("tokenExpires", Long.parseLong(tokens.get(params.get("token"))[2]));
        if (op.equals("portals/self/roles"))
            return roles(admin(user), params);
        if (path.length == 3 && op.startsWith("community/users/")) {
            admin(user);
            return describe(find("users", "username", path[2], 404));
        }
        if (path.length == 4 && op.startsWith("content/items/") && path[3].equals("addRelationship"))
            return addRelationship(user, find("items", "id", path[2], 404), params);
        throw new Refusal(404, "No such operation: " + op);
    }

    private JSONObject generateToken(Map<String, String> params) throws Refusal {
        JSONObject user = find("users", "username", params.get("username"), 400);
        if (!user.optString("password").equals(params.get("password")))
            throw new Refusal(400, "Invalid username or password");
        String token = UUID.randomUUID().toString();
        // Tokens always last 60 minutes: the expiration parameter, which the public generateToken
        // operation reads to set a token's lifetime, is ignored here.
        long expires = System.currentTimeMillis() + TOKEN_MINUTES * 60000;
        // The public operation's client parameter is not read; the token is bound to the referer
        // only when one is sent.
        tokens.put(token, new String[] { user.getString("username"), params.getOrDefault("referer", ""),
                String.valueOf(expires) });
        return new JSONObject().put("token", token).put("expires", expires);
    }

    private JSONObject userOf(String token, String referer) throws Refusal {
        String[] issued = token == null ? null : tokens.get(token);
        if (issued == null || Long.parseLong(issued[2]) < System.currentTimeMillis())
            throw new Refusal(498, "Invalid token");
        if (!issued[1].isEmpty() && !issued[1].equals(referer))
            throw new Refusal(498, "Invalid token for this referer");
        return find("users", "username", issued[0], 498);
    }

    private static JSONObject admin(JSONObject user) throws Refusal {
        if (!roleNames(user).contains(ADMIN_ROLE))
            throw new Refusal(403, "Only an administrator may do this");
        return user;
    }

    private static List<Object> roleNames(JSONObject user) {
        return user.optJSONArray("roles") == null ? new ArrayList<Object>() : user.getJSONArray("roles").toList();
    }

    private static JSONObject describe(JSONObject user) {
        return new JSONObject().put("username", user.getString("username")).put("roles", new JSONArray(roleNames(user)));
    }

    private JSONObject roles(JSONObject admin, Map<String, String> params) {
        String filter = params.getOrDefault("filter", "").toLowerCase();
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int num = Integer.parseInt(params.getOrDefault("num", "100"));
        JSONArray all = data.optJSONArray("roles") == null ? new JSONArray() : data.getJSONArray("roles");
        JSONArray matching = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").toLowerCase().contains(filter))
                matching.put(all.getJSONObject(i));
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < matching.length() && page.length() < num; i++)
            page.put(matching.get(i));
        return new JSONObject().put("total", matching.length()).put("roles", page);
    }

    private JSONObject addRelationship(JSONObject user, JSONObject item, Map<String, String> params) throws Refusal {
        String owner = item.getString("owner");
        if (params.containsKey("owner") && !params.get("owner").equals(owner))
            throw new Refusal(400, "The item is not owned by " + params.get("owner"));
        if (!owner.equals(user.getString("username")))
            admin(user);
        find("items", "id", params.get("destinationItemId"), 400);
        relationships.computeIfAbsent(item.getString("id"), id -> new ArrayList<String>())
                .add(params.get("relationshipType") + ":" + params.get("destinationItemId"));
        return new JSONObject().put("success", true);
    }

    private JSONObject find(String kind, String key, String value, int code) throws Refusal {
        JSONArray all = data.optJSONArray(kind);
        for (int i = 0; all != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value))
                return all.getJSONObject(i);
        }
        throw new Refusal(code, "No " + kind + " " + value);
    }
}
