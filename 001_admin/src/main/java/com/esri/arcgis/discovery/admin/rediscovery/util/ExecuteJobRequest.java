/*
 * Carries the target of an asynchronous job run and the id of the job to run. The target is fixed
 * when the request is built, and the job id is set afterwards and stays null until then.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;

/**
 * The SOAP request that runs one submitted asynchronous job.
 */
public class ExecuteJobRequest extends SoapRequest {

    private static final long serialVersionUID = 1L;

    private final RequestTarget requestTarget;
    private String jobID;

    public ExecuteJobRequest(RequestTarget requestTarget) {
        this.requestTarget = requestTarget;
    }

    public RequestTarget getRequestTarget() {
        return requestTarget;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }
}
