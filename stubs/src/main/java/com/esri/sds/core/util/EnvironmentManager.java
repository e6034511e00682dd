// Stand-in for the maker's data-store library: what the library asks of the server about its
// environment (licensed server, data-source mappings, uploaded items).
package com.esri.sds.core.util;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public interface EnvironmentManager {

    LicensedServer storeLicensedServer(String tid) throws Exception;

    LicensedServer getLicensedServer() throws Exception;

    LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception;

    void createDatasourceMapping(String tid, String s2, String s3, String s4) throws Exception;

    int deleteDatasourceMapping(String tid, String s2, String s3) throws Exception;

    JSONArray getDatasourceMappings() throws Exception;

    String getDatasource(String tid, String s2, String s3) throws Exception;

    InputStream getUploadedItemAsStream(String uploadId) throws Exception;

    JSONObject getUploadedItemInfo(String uploadId) throws Exception;
}
