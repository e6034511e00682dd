package com.esri.arcgis.discovery;

/**
 * Service types that the admin code treats in their own way; a service's type is the constant's name.
 */
public enum GISServiceTypes {
    GeometryServer, FeatureServer, RelationalCatalogServer
}
