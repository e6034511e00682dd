package com.esri.arcgis.discovery;

/**
 * A request for the WSDL of the service named by the request URL.
 */
public class WsdlRequest extends Request {

    private static final long serialVersionUID = 1L;

    public WsdlRequest() {
    }
}
