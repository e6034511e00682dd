package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

/**
 * The older name of the file-system configuration store; connections that still name this class
 * are mapped to {@link FSConfigPersistence}.
 */
public class FSConfigStore extends FSConfigPersistence {

    public FSConfigStore(String folder) {
        super(folder);
    }
}
