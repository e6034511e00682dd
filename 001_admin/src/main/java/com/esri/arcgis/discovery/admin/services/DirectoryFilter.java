package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    final ServiceManager manager;

    DirectoryFilter(ServiceManager paramServiceManager) {
        this.manager = paramServiceManager;
    }

    public boolean accept(File paramFile) {
        return paramFile.isDirectory();
    }
}
