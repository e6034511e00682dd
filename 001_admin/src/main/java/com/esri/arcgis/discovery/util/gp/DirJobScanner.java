package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds submitted jobs in a folder: each entry of the folder is one job, named by its ID. An entry
 * that is a file holds the job's request properties as JSON (none when it is empty). The folder is
 * only read; an entry is handed out once for as long as it stays in the folder.
 */
public class DirJobScanner implements Job.IJobScanner {

    private final File directory;
    private final Set<String> queued = new HashSet<String>();

    public DirJobScanner(File directory) {
        this.directory = directory;
    }

    /**
     * Queues the oldest entry not queued before, if the executors have room; true when it queued one.
     */
    @Override
    public boolean pluckJobsAndPutIntoExecutorQueue(BlockingQueue<Job> queue, AtomicInteger capacity)
            throws Exception {
        File[] entries = directory.listFiles();
        if (entries == null) {
            return false;
        }
        Set<String> present = new HashSet<String>();
        for (File entry : entries) {
            present.add(entry.getName());
        }
        queued.retainAll(present);
        if (queue.size() >= capacity.get()) {
            return false;
        }
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        for (File entry : entries) {
            if (queued.add(entry.getName())) {
                queue.put(new Job(entry.getName(), requestProperties(entry)));
                return true;
            }
        }
        return false;
    }

    private static JSONObject requestProperties(File entry) throws Exception {
        if (!entry.isFile()) {
            return null;
        }
        String text = FileUtil.readFileAsString(entry.getPath());
        return text.trim().isEmpty() ? null : new JSONObject(text);
    }
}
