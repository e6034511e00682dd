package com.esri.arcgis.discovery.admin.system;

/**
 * The cleaner of the site's server directories, as the orphan-file filter is handed it. Nothing in
 * the program calls a cleaner, so it is the bare type.
 */
public class ServerDirectoryCleaner {
}
