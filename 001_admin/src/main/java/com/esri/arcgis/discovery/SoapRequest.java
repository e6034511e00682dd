package com.esri.arcgis.discovery;

/**
 * A request whose body is a SOAP message (XML text).
 */
public class SoapRequest extends Request {

    private static final long serialVersionUID = 1L;

    private String soapRequest;

    public SoapRequest() {
    }

    public String getSoapRequest() {
        return soapRequest;
    }

    public void setSoapRequest(String soapRequest) {
        this.soapRequest = soapRequest;
    }
}
