/*
 * Issues admin tokens from the site's admin token manager, using the config store's site key as
 * the user name and a fixed client value. Unless a referer is given, the token id is
 * ADMIN_REFERER. That value is a random UUID fixed for the life of the loaded class, so all tokens
 * issued without a referer share it.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

public class AdminTokenUtil {

    public static final String ADMIN_REFERER;
    public static boolean useAdminReferer = false;
    public static boolean breakFlag = false;

    private static final String client;

    static {
        client = "";
        ADMIN_REFERER = UUID.randomUUID().toString();
    }

    public static String generateAdminToken(ConfigStore cs)
    throws Exception {
        return generateAdminToken(cs, null);
    }

    /**
     * The one-argument overload passes a null referer here; a non-null referer becomes the token
     * id as is, and only the token string is returned.
     */
    public static String generateAdminToken(ConfigStore cs,
            String referer) throws Exception {
        Args.checkForNull(new Object[] {cs});
        TokenManager tm = SiteManager.getInstance().getAdminTokenManager();
        TokenParams tp = new TokenParams();
        tp.setUsername(cs.getSiteKey());
        tp.setClient(client);
        if (referer == null) {
            tp.setId(ADMIN_REFERER);
            if (useAdminReferer)
                tp.setId(ADMIN_REFERER);
        } else {
            tp.setId(referer);
        }
        return tm.generateToken(tp).getTokenString();
    }
}
