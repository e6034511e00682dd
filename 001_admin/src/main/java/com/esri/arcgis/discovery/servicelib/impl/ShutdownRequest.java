package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;

/**
 * A request that tells the worker receiving it to end.
 */
public class ShutdownRequest extends Request {

    private static final long serialVersionUID = 1L;
}
