package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.util.ArcGISConfigFileWriter;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;

/**
 * Keeps a service's configuration file, the XML that {@link ArcGISConfigFileWriter} makes of it,
 * named name.type{@value #CONFIG_FILE_SUFFIX} in the service's configuration folder: written when
 * the service is added or renamed and before it starts, deleted when it is removed; starting and
 * stopping leave it as it is. A data source is valid when its path is there.
 */
public class ConfigFactoryProcessorImpl {

    static final String CONFIG_FILE_SUFFIX = ".xml";
    static final String TEST_SERVICE = "ConfigFactoryTest";

    public void shutdown() {
    }

    /** Writes and deletes the configuration file of a new service in a temporary folder. */
    public void test() throws Exception {
        File dir = FileUtil.createTempDirectory(TEST_SERVICE);
        try {
            Service service = new Service(new ServiceTypeInfo(TEST_SERVICE));
            service.setName(TEST_SERVICE);
            onAdd(dir.getPath(), service);
            onRemove(dir.getPath(), service);
        } finally {
            FileUtil.deleteDir(dir.getPath());
        }
    }

    public void validateDatasource(String data, String type, DataItemValidationResult result) {
        result.putIsValid(data != null && new File(data).exists());
    }

    public Service onAdd(String cfgFileDir, Service service) throws Exception {
        writeConfigFile(cfgFileDir, service);
        return service;
    }

    public Service onRename(String cfgFileDir, Service service) throws Exception {
        writeConfigFile(cfgFileDir, service);
        return service;
    }

    public void beforeStart(String cfgFileDir, Service service) throws Exception {
        writeConfigFile(cfgFileDir, service);
    }

    public void onStart(String cfgFileDir, Service service) {
    }

    public void beforeStop(String cfgFileDir, Service service) {
    }

    public void onStop(String cfgFileDir, Service service) {
    }

    public void onRemove(String cfgFileDir, Service service) {
        configFile(cfgFileDir, service).delete();
    }

    private static File configFile(String cfgFileDir, Service service) {
        return new File(cfgFileDir,
                ServiceNameBuilder.buildFQServiceName("", service.getName(), service.getType()) + CONFIG_FILE_SUFFIX);
    }

    private static void writeConfigFile(String cfgFileDir, Service service) throws Exception {
        String content = ArcGISConfigFileWriter.createServiceConfigFile("", service);
        FileUtil.writeStringToFile(configFile(cfgFileDir, service).getPath(), content, true);
    }
}
