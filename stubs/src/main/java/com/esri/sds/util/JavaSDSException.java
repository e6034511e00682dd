// Stand-in for the maker's data-store library: the error its calls report.
package com.esri.sds.util;

public class JavaSDSException extends Exception {

    public JavaSDSException(String message) {
        super(message);
    }
}
