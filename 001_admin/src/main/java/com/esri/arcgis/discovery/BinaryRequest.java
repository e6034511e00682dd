package com.esri.arcgis.discovery;

/**
 * A request whose body is a message in binary form.
 */
public class BinaryRequest extends Request {

    private static final long serialVersionUID = 1L;

    private byte[] binaryRequest;

    public BinaryRequest() {
    }

    public byte[] getBinaryRequest() {
        return binaryRequest;
    }

    public void setBinaryRequest(byte[] binaryRequest) {
        this.binaryRequest = binaryRequest;
    }
}
