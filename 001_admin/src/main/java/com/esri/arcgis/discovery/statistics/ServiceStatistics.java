package com.esri.arcgis.discovery.statistics;

/**
 * The usage and instance statistics of one service over one span of time: its requests (all,
 * failed, timed out in use and timed out waiting), its response times and its running instances.
 */
public class ServiceStatistics {

    private long totalRequests;
    private long failedRequests;
    private long usageTimedoutRequests;
    private long waitTimedoutRequests;
    private final Summary responseTimes;
    private final Summary runningInstances;

    ServiceStatistics() {
        responseTimes = new Summary();
        runningInstances = new Summary();
    }

    public ServiceStatistics(ServiceStatistics other) {
        totalRequests = other.totalRequests;
        failedRequests = other.failedRequests;
        usageTimedoutRequests = other.usageTimedoutRequests;
        waitTimedoutRequests = other.waitTimedoutRequests;
        responseTimes = new Summary(other.responseTimes);
        runningInstances = new Summary(other.runningInstances);
    }

    /** Adds the other's statistics of the same span (of another machine) to these. */
    public void include(ServiceStatistics other) {
        totalRequests += other.totalRequests;
        failedRequests += other.failedRequests;
        usageTimedoutRequests += other.usageTimedoutRequests;
        waitTimedoutRequests += other.waitTimedoutRequests;
        responseTimes.include(other.responseTimes);
        runningInstances.include(other.runningInstances);
    }

    /** Adds a usage sample: requests, failed, timed out in use, timed out waiting, total and longest response time (ms). */
    void addUsage(long requests, long failed, long usageTimedout, long waitTimedout, long responseTime, long maxResponseTime) {
        totalRequests += requests;
        failedRequests += failed;
        usageTimedoutRequests += usageTimedout;
        waitTimedoutRequests += waitTimedout;
        responseTimes.include(new Summary(requests, responseTime, maxResponseTime));
    }

    /** Adds an instance sample: the number of instances running. */
    void addRunningInstances(long instances) {
        runningInstances.include(new Summary(1, instances, instances));
    }

    public long getTotalRequests() {
        return totalRequests;
    }

    public long getFailedRequests() {
        return failedRequests;
    }

    public long getUsageTimedoutRequests() {
        return usageTimedoutRequests;
    }

    public long getWaitTimedoutRequests() {
        return waitTimedoutRequests;
    }

    /** The response times of the requests (ms). */
    public Summary getResponseTimesStatistic() {
        return responseTimes;
    }

    /** The running instances, one value a sample. */
    public Summary getRunningInstancesStatistic() {
        return runningInstances;
    }

    /** How many values there were, their total and the largest. */
    public static class Summary {

        private long count;
        private long total;
        private long maximum;

        Summary() {
        }

        Summary(long count, long total, long maximum) {
            this.count = count;
            this.total = total;
            this.maximum = maximum;
        }

        Summary(Summary other) {
            this(other.count, other.total, other.maximum);
        }

        void include(Summary other) {
            count += other.count;
            total += other.total;
            maximum = Math.max(maximum, other.maximum);
        }

        public long getCount() {
            return count;
        }

        public long getMaximum() {
            return maximum;
        }

        /** The mean of the values; 0 when there were none. */
        public double average() {
            return count == 0 ? 0 : (double) total / count;
        }
    }
}
