package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * A response with no content of its own (it may carry an exception).
 */
public class EmptyResponse extends Response {

    private static final long serialVersionUID = 1L;
}
