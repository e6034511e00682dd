package com.esri.arcgis.discovery.servicelib;

/**
 * Where a server context keeps its objects: in a server-object process of its own
 * ({@link #HIGH_ISOLATION}, {@link #LOW_ISOLATION}) or in this JVM ({@link #INPROC}).
 */
public enum ServerContextType {
    HIGH_ISOLATION,
    LOW_ISOLATION,
    INPROC
}
