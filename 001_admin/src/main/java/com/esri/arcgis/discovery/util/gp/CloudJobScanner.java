/*
 * Reads the store's job list again on each call and queues at most one new job per call into the
 * executors' queue. The set of handed-out IDs persists between calls and is cut down to the IDs
 * the store still lists, so a job that drops off the list and comes back is handed out again.
 */
package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.admin.util.GPJobUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds submitted jobs in a job store reached by URL: the URL gives a JSON document
 * {"jobs":[{"jobId":..., "properties":{...}}, ...]}. A job is handed out once for as long as the
 * store lists it.
 */
public class CloudJobScanner implements Job.IJobScanner {

    private final String fqServiceName;
    private final String storeURL;
    private final Logger logger;
    private final Set<String> queued = new HashSet<String>();

    public CloudJobScanner(String fqServiceName, JSONObject config, Logger logger) {
        this.fqServiceName = fqServiceName;
        this.storeURL = config.getString(GPJobUtil.STORE_URL);
        this.logger = logger;
    }

    @Override
    public boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger capacity)
            throws Exception {
        String text;
        try (InputStream in = new URL(storeURL).openStream()) {
            text = StreamUtil.readStringFromStream(in);
        }
        // A document without a jobs array yields false and leaves queued as it was.
        JSONArray jobs = new JSONObject(text).optJSONArray("jobs");
        if (jobs == null) {
            return false;
        }
        Set<String> present = new HashSet<String>();
        for (int i = 0; i < jobs.length(); i++) {
            present.add(jobs.getJSONObject(i).getString("jobId"));
        }
        // Pruning runs before the capacity check, so stale IDs are dropped even when the queue is
        // full.
        queued.retainAll(present);
        // With 3 jobs waiting and a capacity of 3, nothing is added this round.
        if (queue.size() >= capacity.get()) {
            return false;
        }
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            String id = job.getString("jobId");
            // add returns false for an ID handed out already, so the first new ID in the store's
            // order is queued; put may block if the queue is bounded and full.
            if (queued.add(id)) {
                logger.debug(fqServiceName + ": job " + id);
                queue.put(new Job(id, job.optJSONObject("properties")));
                return true;
            }
        }
        return false;
    }
}
