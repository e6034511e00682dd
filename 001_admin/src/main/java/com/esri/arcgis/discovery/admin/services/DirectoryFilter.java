/*
 * Accepts only entries for which File.isDirectory is true; plain files and paths that do not exist
 * are rejected.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    final ServiceManager manager;

    DirectoryFilter(ServiceManager manager) {
        this.manager = manager;
    }

    public boolean accept(File file) {
        return file.isDirectory();
    }
}
