// Stand-in for the maker's native SDK: the geoprocessing job helper. The job store and the reading of
// geoprocessing messages belong to the native engine, which is not here: set-up does nothing, every
// job is unknown and no message can be read.
package com.esri.arcgis.server;

import java.io.IOException;

public class GPServerHelper {

    public void initJobDir(String jobRegistryDir, String jobsDir, String serviceName, String storeType) {
    }

    public void initJobStore(String connection, String serviceName, String storeType) {
    }

    public String getStringRequestMessageType(String request) throws IOException {
        throw noEngine();
    }

    public String getBinaryRequestMessageType(byte[] request) throws IOException {
        throw noEngine();
    }

    public String getJobIDFromStringResponse(String response) throws IOException {
        throw noEngine();
    }

    public String getJobIDFromBinaryResponse(byte[] response) throws IOException {
        throw noEngine();
    }

    public void writeStringJobResult(String jobID, String result) throws IOException {
        throw noSuchJob(jobID);
    }

    public void writeBinaryJobResult(String jobID, byte[] result) throws IOException {
        throw noSuchJob(jobID);
    }

    public void writeRESTJobResult(String jobID, String resultProperties, byte[] result) throws IOException {
        throw noSuchJob(jobID);
    }

    public String getStringJobDefinition(String jobID) throws IOException {
        throw noSuchJob(jobID);
    }

    public byte[] getBinaryJobDefinition(String jobID) throws IOException {
        throw noSuchJob(jobID);
    }

    public void getRESTJobDefinition(String jobID, String[] resourceName, String[] operationName,
            String[] operationInput, String[] outputFormat, String[] requestProperties) throws IOException {
        throw noSuchJob(jobID);
    }

    public void writeJobStatusAndMessage(String jobID, int status, String message) throws IOException {
        throw noSuchJob(jobID);
    }

    public int getJobStatus(String jobID) throws IOException {
        throw noSuchJob(jobID);
    }

    private static IOException noSuchJob(String jobID) {
        return new IOException("No such job: " + jobID);
    }

    private static IOException noEngine() {
        return new IOException("Reading a geoprocessing message needs the native engine, which is not here.");
    }
}
