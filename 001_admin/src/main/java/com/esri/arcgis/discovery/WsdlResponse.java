/*
 * Carries one WSDL document back to the caller, fixed when the response is built.
 */
package com.esri.arcgis.discovery;

/**
 * A response holding a WSDL document.
 */
public class WsdlResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final String wsdl;

    public WsdlResponse(String wsdl) {
        this.wsdl = wsdl;
    }

    public String getWsdl() {
        return wsdl;
    }
}
