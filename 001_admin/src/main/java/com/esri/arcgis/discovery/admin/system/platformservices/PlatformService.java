package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service of the platform under the site, run on each of its machines: made from its JSON
 * configuration, it starts, stops and tells the state of its process on this machine.
 */
public interface PlatformService {

    /** The service's configuration. */
    JSONObject toJSON(Object... params);

    void initialize(JSONObject config);

    String getId();

    String getProvider();

    PlatformServiceType getType();

    boolean supportsStart();

    boolean supportsStop();

    State start() throws AdminException;

    State stop() throws AdminException;

    State status() throws AdminException;
}
