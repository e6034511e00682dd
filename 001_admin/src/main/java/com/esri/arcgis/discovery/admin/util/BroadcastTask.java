package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one broadcast operation to one machine: posts the admin token (the parameters of the
 * token map, as they are when the task runs) to the operation's URL on that machine. A failure is
 * logged.
 */
public class BroadcastTask implements Runnable {

    private final String url;
    private final Map<String, String> tokens;
    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    public BroadcastTask(String url, Map<String, String> tokens) {
        this.url = url;
        this.tokens = tokens;
    }

    @Override
    public void run() {
        try {
            HttpUtil.assertResponseSuccess(HttpUtil.postPropsToURL(url, new HashMap<String, String>(tokens), null, null), url);
        } catch (Exception e) {
            logger.log(Level.WARNING, AgsadminLogCode.BROADCAST_FAILED.params(url), e);
        }
    }
}
