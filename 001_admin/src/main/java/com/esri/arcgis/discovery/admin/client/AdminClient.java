package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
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
