package com.esri.arcgis.discovery.admin.system;

/**
 * The cleaner of the site's server directories, which hands itself to the orphan-file filter. Only
 * its type is in yet; its work comes with the server directories.
 */
public class ServerDirectoryCleaner {
}
