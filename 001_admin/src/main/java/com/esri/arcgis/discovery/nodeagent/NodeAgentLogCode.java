package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.impl.LogCodeImpl;

import java.util.ResourceBundle;

/**
 * Log code constants of the node agent and its plug-ins.
 */
public enum NodeAgentLogCode implements LogCode {

    /**
     * Numbers 8600-8603 are unique across the enum; each one is paired with the constant's name in
     * LogCodeImpl.
     */
    ERROR_IN_SYNCHRONIZING (8600),
    MACHINE_DISCONNECTED (8601),
    MACHINE_NAME_CHANGED (8602),
    VERIFY_MACHINE_REGISTER_OBSERVER (8603);

    private LogCodeImpl logCode;

    /** Resource bundle containing the log messages. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.nodeagent.messages");

    NodeAgentLogCode(int value) {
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
