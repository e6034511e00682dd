/*
 * Enumerates the numbered log codes of the startup plugins. Each constant wraps a LogCodeImpl
 * built from its number and its own name. message() resolves text through one resource bundle
 * shared by all constants. params() stores arguments on the wrapped object and returns the
 * constant, so a call like params(name) can be passed straight to a logger.
 */
package com.esri.arcgis.discovery.startup;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log code constants for Discovery service startup.
 */
public enum AgsStartupLogCode implements LogCode {
    
    EC2_BEFORESTART_SUCCEEDED (7800),
    EC2_BEFORESTART_FAILED (7801),
    EC2_AFTERSTART_SUCCEEDED (7802),
    EC2_AFTERSTART_FAILED (7803),
    
    EC2_BEFORESTOP_SUCCEEDED (7804),
    EC2_BEFORESTOP_FAILED (7805),
    
    EC2_AUTHORIZATION_SUCCEEDED (7806),
    EC2_AUTHORIZATION_FAILED (7807),
    
    EC2_JOINSITE_SUCCEEDED (7808),
    EC2_JOINSITE_FAILED (7809),
    
    EC2_ADDTOCLUSTER_SUCCEEDED (7810),
    EC2_ADDTOCLUSTER_FAILED (7811),
    
    EC2_CREATESITE_SUCCEEDED (7812),
    EC2_CREATESITE_FAILED (7813),
    
    EC2_GDB_REGISTRATION_SUCCEEDED (7814),
    
    EC2_UNGERISTERMACHINE_SUCCEEDED (7815),
    
    EC2_HEALTHCHECK_INIT_SUCCEEDED (7816),
    EC2_STARTUP_INIT_SUCCEEDED (7817),
    EC2_SITEHOST_IP_NOT_SPECIFIED (7818),
    EC2_HOSTS_FILE_UPDATE_FAILED (7819),
    EC2_GETSUPERUSER_FAILED (7820),
    
    RDS_INIT_SUCCEEDED (7821),
    RDS_INIT_FAILED (7822),
    
    EC2_ADDTOCLUSTER_RETRYING (7823);
    
    private LogCodeImpl logCode;

    /** Resource bundle containing the log messages. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.startup.messages");
    
    /**
     * Enum toString is not overridden here, so the name passed is the constant's declared name,
     * such as EC2_JOINSITE_FAILED.
     */
    AgsStartupLogCode(int value){
            logCode = new LogCodeImpl(value,this.toString());
    }
    
    @Override
    public int value() {
            return this.logCode.value();
    }

    @Override
    public String message() {
            return this.logCode.message(resourceBundle);
    }
    
    @Override
    public LogCode params(Object... params) {
            // Each constant is a single instance, so these arguments stay on it for every later
            // user until the next params() call.
            this.logCode.params(params);
            return this;
    }
}
