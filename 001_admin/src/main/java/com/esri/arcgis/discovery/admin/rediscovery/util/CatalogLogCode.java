package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log code constants of the services catalog.
 */
public enum CatalogLogCode implements LogCode {

    /**
     * Numbers 7000-7010 are unique across the enum; each one is paired with the constant's name in
     * LogCodeImpl.
     */
    CATALOG_STARTUP_FAILED (7000),
    ERROR_PROCESSING_CATALOG_REQUEST (7001),
    INIT_ENGINE (7002),
    INIT_LICENSE (7003),
    INPUT_MESSAGE_MUST_NOT_BE_NULL (7004),
    INTERNAL_SERVER_ERROR (7005),
    PROCESSED_REQUEST (7006),
    REQUEST_CANNOT_BE_NULL (7007),
    REQUEST_RECEIVED (7008),
    SHUTTING_DOWN (7009),
    UNKNOWN_REQUEST_TYPE (7010);

    private LogCodeImpl logCode;

    /** Resource bundle containing the log messages. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.admin.rediscovery.util.messages");

    CatalogLogCode(int value) {
        logCode = new LogCodeImpl(value, this.toString());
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
        this.logCode.params(params);
        return this;
    }
}
