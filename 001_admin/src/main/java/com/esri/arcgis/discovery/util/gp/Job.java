package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A submitted asynchronous job waiting to be run: its ID and the properties of the request that
 * submitted it (null when there are none).
 */
public class Job {

    /**
     * Finds submitted jobs and hands them to the executors.
     */
    public interface IJobScanner {

        /**
         * Puts submitted jobs on the queue while the executors have room (capacity less the jobs
         * already queued); returns true when it is worth calling again at once.
         */
        boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger capacity)
                throws Exception;
    }

    private final String jobID;
    private final JSONObject requestProperties;

    public Job(String jobID, JSONObject requestProperties) {
        this.jobID = jobID;
        this.requestProperties = requestProperties;
    }

    public String getJobID() {
        return jobID;
    }

    public JSONObject getRequestProperties() {
        return requestProperties;
    }
}
