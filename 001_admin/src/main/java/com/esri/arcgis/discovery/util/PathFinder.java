package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Where the program keeps its folders. All of them lie under one home folder, named by the system
 * property {@value #HOME_PROPERTY} or else the environment variable {@value #HOME_VARIABLE}, and
 * else the working folder.
 */
public class PathFinder {

    public static final String HOME_PROPERTY = "discovery.home";
    public static final String HOME_VARIABLE = "DISCOVERY_HOME";

    public static String getArcGISHomeDir() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null) {
            home = System.getenv(HOME_VARIABLE);
        }
        return new File(home == null ? System.getProperty("user.dir") : home).getAbsolutePath();
    }

    public static String getEtcDir(boolean create) {
        return folder("etc", create);
    }

    public static String getDefaultLogHomeDir() {
        return folder("logs", false);
    }

    public static String getDefaultStatsDir() {
        return folder("statistics", false);
    }

    public static String getDefaultConfigStoreDir(boolean create) {
        return folder("config-store", create);
    }

    public static String getDefaultLocalRepositoryDir(boolean create) {
        return folder("local", create);
    }

    /** Where the drivers of the registered relational datastore types are installed. */
    public static String getRelationalTypesDir(boolean create) {
        return folder("relationaltypes", create);
    }

    /** The file that lists the installed drivers of unregistered relational datastore types, one a line. */
    public static String getUnregisteredDriverFileName() {
        return new File(getEtcDir(true), "unregistereddrivers").getPath();
    }

    /** Where the registries of service and extension types are, one file for each runtime. */
    public static String getTypesDir() {
        return folder("types", false);
    }

    public static String getRuntimeDir(boolean create) {
        return folder("runtime", create);
    }

    /** Where the XML schemas and WSDL documents are. */
    public static String getXmlSchemaDir() {
        return folder("XmlSchema", false);
    }

    public static String getArcGISLibDir(boolean create) {
        return folder("lib", create);
    }

    public static String getArcGISServerLibDir(boolean create) {
        return folder("serverlib", create);
    }

    public static String getWebServerHomeDir(boolean create) {
        return folder("webserver", create);
    }

    /** The system's pkill. */
    public static String getPathToPkillExe() {
        return new File("/usr/bin/pkill").isFile() ? "/usr/bin/pkill" : "/bin/pkill";
    }

    private static String folder(String name, boolean create) {
        File dir = new File(getArcGISHomeDir(), name);
        if (create) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
