package com.esri.arcgis.discovery.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for the Tomcat web server that fronts the site.
 */
public class TomcatUtil {

    /**
     * The number of connectors with SSL enabled in the web server's conf/server.xml; 0 when there
     * is no such file.
     */
    public static int isSSLEnabled(String webServerHome) throws Exception {
        File serverXml = new File(new File(webServerHome, "conf"), "server.xml");
        if (!serverXml.isFile()) {
            return 0;
        }
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
                .getElementsByTagName("Connector");
        int count = 0;
        for (int i = 0; i < connectors.getLength(); i++) {
            if (Boolean.parseBoolean(((Element) connectors.item(i)).getAttribute("SSLEnabled"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The URL with its http scheme changed to https; any other URL as it is.
     */
    public static String convertToHttpsURL(String url) {
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + url.substring(7);
        }
        return url;
    }
}
