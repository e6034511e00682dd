/*
 * Looks up plug-in messages in the node agent's bundle by each constant's exact name and fills
 * their placeholders.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the node-agent plug-ins, from the node agent's bundle under the constant's name.
 */
public enum NodeAgentMessages {

    VMRO_DISCONNECTING_FROM_SITE,
    VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING,
    VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING,
    VMRO_VERIFIED_MACHINE_INFO,
    VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES;

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("com.esri.arcgis.discovery.nodeagent.messages");

    public String message() {
        return resourceBundle.getString(name());
    }

    public String getMessage(String... params) {
        // The cast hands the strings over as the argument array, so {0} takes params[0].
        return MessageFormat.format(message(), (Object[]) params);
    }
}
