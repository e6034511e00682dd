package com.esri.arcgis.discovery.util;

/**
 * Builds the names by which services are known across the site.
 */
public class ServiceNameBuilder {

    /** The service's fully qualified name: [folder/]name.type; the root folder is the empty name. */
    public static String buildFQServiceName(String folder, String name, String type) {
        return inFolder(folder, name + "." + type);
    }

    /** The service's name in the classic form, [folder/]name[/type], as in its REST URL; no type part when the type is null. */
    public static String buildClassicFQServiceName(String folder, String name, String type) {
        return inFolder(folder, type == null ? name : name + "/" + type);
    }

    /** The name the app server knows the service's bean by: [folder/]name followed by the suffix. */
    public static String getServiceLookupName(String folder, String name, String suffix) {
        return inFolder(folder, name) + suffix;
    }

    private static String inFolder(String folder, String name) {
        return (folder == null || folder.isEmpty()) ? name : folder + "/" + name;
    }
}
