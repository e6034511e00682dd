// Stand-in for the maker's native SDK: the engine start-up. There is no native engine here.
package com.esri.arcgis.system;

public class EngineInitializer {

    /**
     * Starts nothing: the stand-in has no native engine to start.
     */
    public static void initializeServer(int productCode) {
    }
}
