package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the admin API of a peer machine, at its admin URL, with an admin token: each operation is a
 * form post of the token, the response format and the operation's parameters to the operation's
 * path under the admin URL, answered with JSON.
 */
public class AdminClient {

    static final String UPDATE_STATS_LOCAL = "/system/statistics/updateLocal";
    static final String TOKEN = "token";
    static final String FORMAT = "f";
    static final String JSON = "json";
    static final String STAT_CONFIG = "statConfig";
    static final String PLATFORM_SERVICES = "/system/platformservices/";
    static final String STATUS_LOCAL = "/statusLocal";
    static final String START_LOCAL = "/startLocal";
    static final String STOP_LOCAL = "/stopLocal";
    static final String RESET_LOCAL = "/resetLocal";
    static final String HEALTH_LOCAL = "/healthLocal";
    static final String ASYNC = "async";
    static final String STATE = "state";
    static final String RELATIONAL_TYPES = "/data/relationaldatastoretypes/";
    static final String REGISTER_LOCAL = "/registerLocal";
    static final String UNREGISTER_LOCAL = "/unregisterLocal";

    private final String adminURL;
    private final String token;

    public AdminClient(String adminURL, String token) {
        this.adminURL = adminURL;
        this.token = token;
    }

    /** Makes the peer apply the statistics settings to its own machine. */
    public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(STAT_CONFIG, statConfig.toJSON().toString());
        post(UPDATE_STATS_LOCAL, params);
    }

    /** The state of the platform service's process on the peer. */
    public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
        return state(post(PLATFORM_SERVICES + id + STATUS_LOCAL, new HashMap<String, String>()));
    }

    /** Makes the peer start the platform service on its own machine; the state it reaches there. */
    public State startPlatformServiceLocal(String id, boolean async) throws AdminClientException {
        Map<String, String> params = new HashMap<String, String>();
        params.put(ASYNC, Boolean.toString(async));
        return state(post(PLATFORM_SERVICES + id + START_LOCAL, params));
    }

    /** Makes the peer stop the platform service on its own machine; the state it reaches there. */
    public State stopPlatformServiceLocal(String id) throws AdminClientException {
        return state(post(PLATFORM_SERVICES + id + STOP_LOCAL, new HashMap<String, String>()));
    }

    /** Makes the peer reset the platform service's local configuration on its own machine. */
    public void resetPlatformServiceLocal(String id) throws AdminClientException {
        post(PLATFORM_SERVICES + id + RESET_LOCAL, new HashMap<String, String>());
    }

    /** The health of the platform service on the peer, as the peer reports it. */
    public JSONObject getPlatformServiceHealthLocal(String id) throws AdminClientException {
        return post(PLATFORM_SERVICES + id + HEALTH_LOCAL, new HashMap<String, String>());
    }

    /** Makes the peer install the libraries of the relational datastore type, from the site's store, on its own machine. */
    public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post(RELATIONAL_TYPES + typeId + REGISTER_LOCAL, new HashMap<String, String>());
    }

    /** Makes the peer take the libraries of the relational datastore type out of use on its own machine. */
    public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException {
        post(RELATIONAL_TYPES + typeId + UNREGISTER_LOCAL, new HashMap<String, String>());
    }

    /** The state the peer answers with, under {@value #STATE}. */
    private static State state(JSONObject response) {
        return State.valueOf(response.getString(STATE));
    }

    private JSONObject post(String path, Map<String, String> params) throws AdminClientException {
        String url = adminURL + path;
        params.put(TOKEN, token);
        params.put(FORMAT, JSON);
        try {
            JSONObject response = HttpUtil.postPropsToURL(url, params, null, null);
            HttpUtil.assertResponseSuccess(response, url);
            return response;
        } catch (Exception e) {
            throw new AdminClientException(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(url).message(), e);
        }
    }
}
