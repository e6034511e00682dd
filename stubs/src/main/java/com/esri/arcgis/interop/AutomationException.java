// Stand-in for the maker's native SDK: the error a native call reports, with its error code.
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException {
    private final int code;

    public AutomationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
