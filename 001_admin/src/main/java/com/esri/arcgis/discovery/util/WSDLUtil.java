package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

/**
 * Builds the WSDL documents that describe the SOAP endpoints.
 */
public class WSDLUtil {

    /** The WSDL of the service catalog, kept in the schema folder. */
    public static final String CATALOG_WSDL = "Catalog.wsdl";
    /** The place in the WSDL that the endpoint's URL takes. */
    public static final String URL_PLACEHOLDER = "#URL#";

    /**
     * The catalog's WSDL for the URL asked: the WSDL file in the schema folder (given with a
     * trailing separator) with the URL in the placeholder's place.
     */
    public static String getWSDLForServiceCatalog(String requestURL, String schemaDir) throws IOException {
        String wsdl = FileUtil.readFileAsString(new File(schemaDir + CATALOG_WSDL).getPath());
        return wsdl.replace(URL_PLACEHOLDER, requestURL);
    }
}
