package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

/**
 * Where this machine keeps its certificates: the folder of its key stores, and the file that holds
 * the password of its local key store.
 */
public class CertificateManager {

    public static final String LOCAL_CERT_DIR_PATH = PathFinder.getEtcDir(false) + File.separator + "certificates";

    public static final String KEYSTORE_PASS_FILE_PATH = LOCAL_CERT_DIR_PATH + File.separator + "keystore.pass";
}
