package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The number, bundle key and parameters behind a log code constant. The constant's name is the
 * key of its message in the bundle; the parameters fill the message's {0}, {1}, ...
 */
public class LogCodeImpl {

    private final int value;
    private final String name;
    private Object[] params = new Object[0];

    public LogCodeImpl(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    /** Parameters are filled in as their plain text, so numbers such as ports stay ungrouped. */
    public String message(ResourceBundle bundle) {
        Object[] texts = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            texts[i] = String.valueOf(params[i]);
        }
        return MessageFormat.format(bundle.getString(name), texts);
    }

    public LogCodeImpl params(Object... params) {
        this.params = params == null ? new Object[0] : params;
        return this;
    }
}
