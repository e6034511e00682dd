package com.esri.arcgis.discovery;

/**
 * A response whose body is a message in binary form.
 */
public class BinaryResponse extends Response {

    private static final long serialVersionUID = 1L;

    private final byte[] binaryResponse;

    public BinaryResponse(byte[] binaryResponse) {
        this.binaryResponse = binaryResponse;
    }

    public byte[] getBinaryResponse() {
        return binaryResponse;
    }
}
