package com.esri.arcgis.discovery.util;

/**
 * URL helpers.
 */
public class URLUtil {

    /** The URL without its query string (what follows the first '?'). */
    public static String getUrlWithoutQueryParameters(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        return query == -1 ? url : url.substring(0, query);
    }
}
