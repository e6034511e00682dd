package com.esri.arcgis.discovery.admin.system;

/**
 * The async job that the current thread works for has been asked to cancel.
 */
public class AsyncJobCancelledException extends Exception {

    private static final long serialVersionUID = 1L;
}
