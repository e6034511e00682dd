/*
 * Gathers per-time-slice service statistics and service start/stop events from several machines
 * into one report, then renders that report as JSON, CSV or HTML. The constructor fixes which
 * resources are tracked and gives each one a statistics slot per time slice; addMachineData folds
 * each machine's slots into those, and addMachineLifecycleData folds in event lists. Every
 * renderer walks the metric's queries, each resource and each metric type, and for each slice
 * takes a value from the merged statistics or, where a slot is empty, a running indicator worked
 * out from the events. The running indicator depends on the order of the event lists, which sort()
 * rearranges, so sorting belongs between the merges and rendering. Keys, labels and markup all
 * come from the STRINGS table filled by the static initializer.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Instances are mutable accumulators: merges change the arrays held in consolidatedData in place,
 * and the getters hand out the live map and array, so callers holding them see later merges.
 */
public class MetricReport {
    /**
     * Supplies the report name, the metadata and the queries whose resource and metric-type order
     * sets the column and entry order in every renderer.
     */
    Metric metric;
    /**
     * Index i of every statistics array lines up with timeSlices[i]; the constructor sizes the
     * arrays from this length.
     */
    TimeSpan[] timeSlices;

    // HashMap<Resource, ServiceStatistics[]>
    HashMap<String, ServiceStatistics[]> consolidatedData;
    /**
     * Keyed by service id. The constructor seeds some ids, and addMachineLifecycleData adds any id
     * it receives, so this map can hold ids that consolidatedData does not.
     */
    HashMap<String, ServiceLifecycleEvents> lifecycleEvents;

    /**
     * Returns the live map, so changes made through it affect all later output.
     */
    public HashMap<String, ServiceStatistics[]> getConsolidatedData() {
        return consolidatedData;
    }

    public TimeSpan[] getTimeSlices() {
        return timeSlices;
    }

    public Metric getMetric() {
        return metric;
    }

    /**
     * Each filtered service gets an array of timeSlices.length slots, all null at first. A slot
     * that is still null at render time means no machine reported data for that service in that
     * slice.
     */
    public MetricReport(Set<String> filteredservices, TimeSpan[] timeSlices, Metric metric) {
        this.consolidatedData = new HashMap<>();
        this.lifecycleEvents = new HashMap<>();
        this.timeSlices = timeSlices;
        this.metric = metric;
        int arraySize = timeSlices.length;
        for (String resource : filteredservices) {
            this.consolidatedData.put(resource, new ServiceStatistics[arraySize]);
        }
        // Only ids that start with STRINGS[20] and end with STRINGS[21] get an empty event holder.
        // That puts them among the keys findActiveServices walks before any machine reports
        // events; with no events, getRunningIndicator still yields null for them.
        for (String filteredservice : filteredservices) {
            if (filteredservice.startsWith(STRINGS[20]) && filteredservice.endsWith(STRINGS[21])) {
                this.lifecycleEvents.put(filteredservice, new ServiceLifecycleEvents());
            }
        }
    }

    /**
     * Builds an object holding the metric name and metadata, the end time of every slice, and one
     * array per query of {resource, type, values} objects, where values has one entry per slice.
     * Example: a query with 2 resources, 3 types and 4 slices yields 6 objects, each with 4
     * values.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(STRINGS[2], this.metric.getMetricName());
        jsonObject.put(STRINGS[13], this.metric.getMetadata());

        // With no tracked resources the output carries only the name and metadata keys.
        if (this.consolidatedData == null || this.consolidatedData.size() <= 0)
            return jsonObject;

        JSONArray timeslices = new JSONArray();

        // When there are no slices the slice key is omitted, not written as an empty array.
        if (this.timeSlices != null) {
            for (TimeSpan timeSlice : this.timeSlices) {
                timeslices.put(timeSlice.endTime());
            }
            jsonObject.put(STRINGS[9], timeslices);
        }

        JSONArray jsonArrayoftsvalues = new JSONArray();

        MetricQuery[] metricQueries = metric.getMetricQueries();

        // Each query gets its own inner array in query order, so consumers match results to
        // queries by position.
        for (MetricQuery metricQuery : metricQueries) {
            String[] resources = metricQuery.resources;
            String[] metrictypes = metricQuery.metrictypes;

            JSONArray jsonArray = new JSONArray();

            for (String resource : resources) {
                for (String metricType : metrictypes) {

                    JSONObject dataObject = new JSONObject();
                    ServiceStatistics[] serviceStatisticsArray = this.consolidatedData.get(resource);
                    // Resources outside the constructor's set produce no object at all, rather
                    // than an object full of nulls.
                    if (serviceStatisticsArray == null)
                        continue;

                    JSONArray values = new JSONArray();
                    for (int j = 0; j < serviceStatisticsArray.length; j++) {

                        // A null metric type skips every slice, so its object is still appended
                        // but with an empty values array.
                        if (metricType == null)
                            continue;
                        // A null slot means no machine contributed for this slice. Only metric
                        // type STRINGS[0] is not short-circuited here; it falls through to the
                        // type chain below even when the slot is null.
                        if (serviceStatisticsArray[j] == null && !metricType.equals(STRINGS[0])) {
                            // For these two types on resources starting with STRINGS[17], an empty
                            // slot is filled from lifecycle events: 0 when the service ran in the
                            // slice, JSON null otherwise.
                            if ((metricType.equals(STRINGS[11]) || metricType
                                    .equals(STRINGS[19]))
                                    && resource.startsWith(STRINGS[17])) {
                                Integer count = getRunningIndicator(resource,
                                        this.timeSlices[j].startTime(),
                                        this.timeSlices[j].endTime());
                                if (count == null) {
                                    values.put(JSONObject.NULL);
                                } else {
                                    values.put(count);
                                }
                            } else {
                                values.put(JSONObject.NULL);
                            }
                            // Every branch adds exactly one entry before continuing, so values
                            // keeps one entry per slice.
                            continue;
                        }
                        if (metricType.equals(STRINGS[8])) {
                            values.put(serviceStatisticsArray[j].getTotalRequests());
                        } else if (metricType.equals(STRINGS[10])) {
                            values.put(serviceStatisticsArray[j].getFailedRequests());
                        } else if (metricType.equals(STRINGS[5])) {
                            // Both timeout kinds are reported as one sum, e.g. 2 usage plus 3 wait
                            // timeouts gives 5.
                            values.put(serviceStatisticsArray[j].getUsageTimedoutRequests()
                                    + serviceStatisticsArray[j].getWaitTimedoutRequests());
                        } else if (metricType.equals(STRINGS[6])) {
                            // With no response-time samples the value is null rather than a
                            // maximum over nothing.
                            if (serviceStatisticsArray[j].getResponseTimesStatistic()
                                    .getCount() == 0) {
                                values.put(JSONObject.NULL);
                            } else {
                                values.put(serviceStatisticsArray[j]
                                        .getResponseTimesStatistic().getMaximum());
                            }
                        } else if (metricType.equals(STRINGS[14])) {
                            if (serviceStatisticsArray[j].getResponseTimesStatistic()
                                    .getCount() == 0) {
                                values.put(JSONObject.NULL);
                            } else {
                                values.put(serviceStatisticsArray[j]
                                        .getResponseTimesStatistic().average());
                            }
                        } else if (metricType.equals(STRINGS[3])) {
                            // The maximum is narrowed to int before it is written.
                            values.put((int) serviceStatisticsArray[j]
                                    .getRunningInstancesStatistic().getMaximum());
                        } else if (metricType.equals(STRINGS[16])) {
                            values.put(serviceStatisticsArray[j]
                                    .getRunningInstancesStatistic().average());
                        } else if (metricType.equals(STRINGS[18])) {
                            // The active list is always computed against the first slice, whatever
                            // j is, so every slice carries the same list; it is rebuilt on each
                            // pass.
                            JSONArray jsonIdentifiers = new JSONArray();
                            String[] services = findActiveServices();

                            for (String service : services) {
                                jsonIdentifiers.put(service);
                            }
                            values.put(jsonIdentifiers);
                        } else {
                            // An unrecognised type does not fail; each slice gets the STRINGS[4]
                            // text followed by the type name.
                            values.put(STRINGS[4] + metricType);
                        }
                    }
                    dataObject.put(STRINGS[1], resource);
                    dataObject.put(STRINGS[7], metricType);
                    dataObject.put(STRINGS[12], values);
                    jsonArray.put(dataObject);
                }
            }
            // Added even when every resource in the query was skipped, so the position of each
            // query is kept.
            jsonArrayoftsvalues.put(jsonArray);
        }
        jsonObject.put(STRINGS[15], jsonArrayoftsvalues);

        return jsonObject;

    }

    /**
     * Writes a header row with one column per query, resource and type, then one row per slice
     * that starts with the slice end time as a date and continues with cells in header order.
     * Unlike JSON, missing values write nothing rather than a null marker.
     */
    public String toCSV() {
        // Created for each call, so the formatter is never shared between threads; it formats in
        // the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(STRINGS[66]);
        StringBuffer result = new StringBuffer("");
        if (this.consolidatedData == null || this.consolidatedData.size() <= 0) {
            return result.toString();
        }
        // Nothing is written, not even the header, when no resources are tracked.
        result.append(STRINGS[68]);
        MetricQuery[] metricQueries = metric.getMetricQueries();

        for (MetricQuery metricQuery : metricQueries) {
            String[] resources = metricQuery.resources;
            String[] metrictypes = metricQuery.metrictypes;

            int n = resources.length;
            int m = metrictypes.length;

            for (int j = 0; j < n; j++) {
                for (int k = 0; k < m; k++) {
                    // Each header cell is the metric type, the STRINGS[61] separator, then the
                    // resource, following the same loop order as the data cells below.
                    result.append("" + metrictypes[k] + STRINGS[61] + resources[j]);
                }
            }
        }
        if (this.timeSlices != null) {
            for (int i = 0; i < timeSlices.length; i++) {
                // STRINGS[60] goes before each slice's timestamp, separating it from the previous
                // row.
                result.append(STRINGS[60]);

                // endTime() is treated as epoch milliseconds here.
                result.append(simpleDateFormat.format(new Date(this.timeSlices[i].endTime())));

                for (MetricQuery metricQuery : metricQueries) {
                    String[] resources = metricQuery.resources;
                    String[] metrictypes = metricQuery.metrictypes;

                    int n = resources.length;
                    int m = metrictypes.length;

                    for (int j = 0; j < n; j++) {
                        for (int k = 0; k < m; k++) {
                            result.append("");

                            ServiceStatistics[] serviceStatisticsArray = this.consolidatedData.get(resources[j]);

                            // An untracked resource adds nothing to the row.
                            if (serviceStatisticsArray == null)
                                continue;

                            // For a null slot only the two running-indicator types on STRINGS[64]
                            // resources can add text, and only when the service was running (the
                            // value 0); every other case leaves the cell empty.
                            if (serviceStatisticsArray[i] == null && !metrictypes[k].equals(STRINGS[75])) {
                                if ((metrictypes[k].equals(STRINGS[74]) || metrictypes[k].equals(STRINGS[72]))
                                        && resources[j].startsWith(STRINGS[64])) {
                                    Integer count = getRunningIndicator(resources[j],
                                            this.timeSlices[i].startTime(),
                                            this.timeSlices[i].endTime());
                                    if (count != null) {
                                        result.append(count);
                                    }
                                }
                                continue;
                            }

                            if (metrictypes[k].equals(STRINGS[65])) {
                                result.append(serviceStatisticsArray[i].getTotalRequests());
                            } else if (metrictypes[k].equals(STRINGS[62])) {
                                result.append(serviceStatisticsArray[i].getFailedRequests());
                            } else if (metrictypes[k].equals(STRINGS[63])) {
                                // Same sum as in toJSON: usage plus wait timeouts.
                                result.append(serviceStatisticsArray[i].getUsageTimedoutRequests()
                                        + serviceStatisticsArray[i].getWaitTimedoutRequests());
                            } else if (metrictypes[k].equals(STRINGS[59])) {
                                // With no response-time samples nothing is written for the cell.
                                if (serviceStatisticsArray[i].getResponseTimesStatistic()
                                        .getCount() != 0)
                                    result.append(serviceStatisticsArray[i]
                                            .getResponseTimesStatistic().getMaximum());
                            } else if (metrictypes[k].equals(STRINGS[76])) {
                                if (serviceStatisticsArray[i].getResponseTimesStatistic()
                                        .getCount() != 0)
                                    result.append(serviceStatisticsArray[i]
                                            .getResponseTimesStatistic().average());
                            } else if (metrictypes[k].equals(STRINGS[73])) {
                                // Narrowed to int, as in the other renderers.
                                result.append((int) serviceStatisticsArray[i]
                                        .getRunningInstancesStatistic().getMaximum());
                            } else if (metrictypes[k].equals(STRINGS[70])) {
                                result.append(serviceStatisticsArray[i]
                                        .getRunningInstancesStatistic().average());
                            } else if (metrictypes[k].equals(STRINGS[67])) {
                                // Active services are tested against the first slice only and
                                // written one after another in the map's iteration order.
                                String[] services = findActiveServices();

                                for (String service : services) {
                                    result.append(service + "");
                                }
                            } else {
                                // Unknown types write the STRINGS[69] text followed by the type
                                // name.
                                result.append(STRINGS[69] + metrictypes[k]);
                            }
                        }
                    }
                }
            }
            // STRINGS[71] is written once, after the last slice row.
            result.append(STRINGS[71]);
        }
        return result.toString();
    }

    /**
     * Opens with the metric name; when no resources are tracked it writes STRINGS[31] straight
     * away. Otherwise it writes a header row, then per slice a row whose first cell is the raw end
     * time in milliseconds, unlike CSV's formatted date, followed by one wrapped cell per query,
     * resource and type.
     */
    public String toHTML() {
        StringBuffer result = new StringBuffer(STRINGS[44] + this.metric.getMetricName()
                + STRINGS[23]);
        if (this.consolidatedData == null || this.consolidatedData.size() <= 0) {
            result.append(STRINGS[31]);
            return result.toString();
        }
        // STRINGS[24], [46] and [29] open the table and its header row before any header cells are
        // written.
        result.append(STRINGS[24]);
        result.append(STRINGS[46]);
        // append headers
        result.append(STRINGS[29]);
        MetricQuery[] metricQueries = metric.getMetricQueries();
        for (MetricQuery metricQuery : metricQueries) {
            String[] resources = metricQuery.resources;
            String[] metrictypes = metricQuery.metrictypes;

            int n = resources.length;
            int m = metrictypes.length;

            for (int j = 0; j < n; j++) {
                for (int k = 0; k < m; k++) {
                    // Each header cell wraps the type and the resource between STRINGS[42] and
                    // STRINGS[57], with STRINGS[40] between them.
                    result.append(STRINGS[42] + metrictypes[k] + STRINGS[40] + resources[j]
                            + STRINGS[57]);
                }
            }
        }
        // Closes the header row before the data rows.
        result.append(STRINGS[54]);

        if (this.timeSlices != null) {
            // Slice index i picks the matching slot in every resource's statistics array.
            for (int i = 0; i < timeSlices.length; i++) {
                // timestamp row
                result.append(STRINGS[56] + this.timeSlices[i].endTime() + STRINGS[47]);
                // one cell per resource and metric type

                for (MetricQuery metricQuery : metricQueries) {
                    String[] resources = metricQuery.resources;
                    String[] metrictypes = metricQuery.metrictypes;

                    for (String resource : resources) {
                        for (String metricType : metrictypes) {
                            ServiceStatistics[] serviceStatisticsArray = this.consolidatedData.get(resource);
                            // An untracked resource or a null type writes no cell, so that row has
                            // fewer cells than the header row.
                            if (serviceStatisticsArray == null)
                                continue;
                            if (metricType == null)
                                continue;

                            // The cell is opened here, and both paths below close it with
                            // STRINGS[41].
                            result.append(STRINGS[34]);

                            // Empty slots get either the running indicator (0 or the STRINGS[32]
                            // text) for the two lifecycle types on STRINGS[30] resources, or the
                            // STRINGS[52] text.
                            if (serviceStatisticsArray[i] == null
                                    && !metricType.equals(STRINGS[49])) {
                                if ((metricType.equals(STRINGS[26]) || metricType
                                        .equals(STRINGS[28]))
                                        && resource.startsWith(STRINGS[30])) {
                                    Integer count = getRunningIndicator(resource,
                                            this.timeSlices[i].startTime(),
                                            this.timeSlices[i].endTime());
                                    if (count == null) {
                                        result.append(STRINGS[32]);
                                    } else {
                                        result.append(count);
                                    }
                                } else {
                                    result.append(STRINGS[52]);
                                }
                                result.append(STRINGS[41]);
                                continue;
                            }
                            if (metricType.equals(STRINGS[43])) {
                                result.append(serviceStatisticsArray[i].getTotalRequests());
                            } else if (metricType.equals(STRINGS[50])) {
                                result.append(serviceStatisticsArray[i].getFailedRequests());
                            } else if (metricType.equals(STRINGS[48])) {
                                result.append(serviceStatisticsArray[i].getUsageTimedoutRequests()
                                        + serviceStatisticsArray[i].getWaitTimedoutRequests());
                            } else if (metricType.equals(STRINGS[33])) {
                                // With no samples the STRINGS[36] placeholder stands in for the
                                // maximum.
                                if (serviceStatisticsArray[i].getResponseTimesStatistic()
                                        .getCount() != 0)
                                    result.append(serviceStatisticsArray[i]
                                            .getResponseTimesStatistic().getMaximum());
                                else
                                    result.append(STRINGS[36]);
                            } else if (metricType.equals(STRINGS[45])) {
                                // With no samples the STRINGS[22] placeholder stands in for the
                                // average.
                                if (serviceStatisticsArray[i].getResponseTimesStatistic()
                                        .getCount() != 0)
                                    result.append(serviceStatisticsArray[i]
                                            .getResponseTimesStatistic().average());
                                else
                                    result.append(STRINGS[22]);
                            } else if (metricType.equals(STRINGS[53])) {
                                result.append((int) serviceStatisticsArray[i]
                                        .getRunningInstancesStatistic().getMaximum());
                            } else if (metricType.equals(STRINGS[27])) {
                                result.append(serviceStatisticsArray[i]
                                        .getRunningInstancesStatistic().average());
                            } else if (metricType.equals(STRINGS[55])) {
                                // The active services are written as a nested list: each name goes
                                // between STRINGS[25] and STRINGS[39], and STRINGS[38] and
                                // STRINGS[51] surround the whole list.
                                result.append(STRINGS[38]);
                                String[] services = findActiveServices();
                                for (String r : services) {
                                    result.append(STRINGS[25] + r + STRINGS[39]);
                                }
                                result.append(STRINGS[51]);
                            } else {
                                // Unknown types write the STRINGS[35] text followed by the type
                                // name inside the cell.
                                result.append(STRINGS[35] + metricType);
                            }
                            result.append(STRINGS[41]);
                        }
                    }
                }
            }
            // Written once, after all slice rows.
            result.append(STRINGS[37]);
        }
        // Written on the normal path too, closing the document that the constructor-time opening
        // began.
        result.append(STRINGS[31]);
        return result.toString();
    }

    // merge ServerStatistics for a machine to a consolidated ServerStatistics per
    // resource across all machines
    public void addMachineData(
            HashMap<String, ServiceStatistics[]> machineData) {
        // Machine entries for services the constructor did not register are ignored. Slot i of a
        // machine array merges into slot i of the report array, so a machine array must not be
        // longer than the number of time slices.
        for (String serviceId : machineData.keySet()) {
            ServiceStatistics[] consolidatedStatistics = this.consolidatedData.get(serviceId);

            if (consolidatedStatistics == null)
                continue;

            ServiceStatistics[] machineStatistics = machineData.get(serviceId);

            for (int i = 0; i < machineStatistics.length; i++) {
                // A machine with no data for a slice leaves the report slot as it is, so a slot
                // stays null only when no machine reported for it.
                if (machineStatistics[i] == null)
                    continue;

                // The first contribution to a slot builds a new ServiceStatistics from the
                // machine's; later ones go through include. Example: machines A and B both report
                // slice 2; after A the slot is built from A's statistics, after B it also includes
                // B's.
                if (consolidatedStatistics[i] == null) {
                    consolidatedStatistics[i] = new ServiceStatistics(
                            machineStatistics[i]);
                } else {
                    consolidatedStatistics[i].include(machineStatistics[i]);
                }
            }
        }
    }

    /**
     * Merge the input lifecycle data for a machine to the overall lifecycle data.
     *
     * @param lifecycledata is the map of lifecycle events for services, keyed by
     *                      the service id.
     */
    public void addMachineLifecycleData(
            HashMap<String, ServiceLifecycleEvents> lifecycledata) {
        // Unlike addMachineData, this adds entries for ids the constructor did not seed, so any
        // service with events becomes visible to findActiveServices and getRunningIndicator.
        for (String serviceId : lifecycledata.keySet()) {
            ServiceLifecycleEvents serviceevents = lifecycledata.get(serviceId);
            // Creates a holder on first sight so that merge always has a target.
            if (this.lifecycleEvents.get(serviceId) == null) {
                this.lifecycleEvents.put(serviceId, new ServiceLifecycleEvents());
            }
            ServiceLifecycleEvents existingevents = this.lifecycleEvents.get(serviceId);
            // Events from successive machines are merged into the same holder, so their order
            // depends on the order of calls until sort() runs.
            existingevents.merge(serviceevents);
        }
    }

    /**
     * Sort the lifecycle events for all services
     */
    public void sort() {
        // Sorts each service's events in place; getRunningIndicator reads them in stored order and
        // its result depends on that order.
        for (String serviceId : this.lifecycleEvents.keySet()) {
            ServiceLifecycleEvents serviceevents = this.lifecycleEvents.get(serviceId);
            if (serviceevents != null)
                serviceevents.sort();
        }
    }

    /**
     * Identify services that were running during the first time slice. Returns an
     * empty array if none was running.
     */
    private String[] findActiveServices() {
        // Keeps only ids ending with STRINGS[58] that getRunningIndicator reports as running in
        // the first slice, so it needs at least one time slice. The result follows HashMap key
        // order, which is not stable between runs.
        List<String> activeinstances = new ArrayList<>();
        for (String service : this.lifecycleEvents.keySet()) {
            if (!service.endsWith(STRINGS[58]))
                continue;

            Integer availble = getRunningIndicator(service,
                    this.timeSlices[0].startTime(), this.timeSlices[0].endTime());

            if (availble != null) {
                activeinstances.add(service);
            }
        }
        return activeinstances.toArray(new String[0]);
    }

    /**
     * Find whether service was running during the given time span. Returns 0 if the
     * service was running or has an event exactly at the end of the span, null
     * otherwise. This method does not sort events during the calculation
     *
     * @param service is the name of the service
     * @param start   is the start of the timespan in milliseconds
     * @param end     is the end of the timespan in milliseconds
     */
    private Integer getRunningIndicator(String service, long start, long end) {
        // Walks the events in stored order and the last matching event wins. A STARTED before end
        // sets active; a STOPPED at or before start clears it; any other event exactly at end
        // returns 0 at once. Example for span 100..200: STARTED@50, STOPPED@150 gives 0, because a
        // stop inside the span does not clear active; STARTED@50, STOPPED@80 gives null. If
        // STOPPED@80 came first, the later STARTED@50 would win and give 0.
        ServiceLifecycleEvents serviceevents = this.lifecycleEvents.get(service);
        if (serviceevents != null) {
            List<ServiceLifeTimeEvent> serviceLifetimeEventList = serviceevents.getServiceLifetimeEvents();
            // Works on an array taken from the list, so later changes to the list do not affect
            // this walk.
            ServiceLifeTimeEvent[] lifelist = serviceLifetimeEventList
                    .toArray(new ServiceLifeTimeEvent[serviceLifetimeEventList.size()]);
            boolean active = false;
            for (int i = 0; i < lifelist.length; i++) {
                if (lifelist[i].event == ServiceLifeTimeEvent.STARTED
                        && lifelist[i].timestamp < end) {
                    active = true;
                    continue;
                }
                if (lifelist[i].event == ServiceLifeTimeEvent.STOPPED
                        && lifelist[i].timestamp <= start) {
                    active = false;
                    continue;
                }

                // Reached only by events the two tests above did not take, such as a STARTED at or
                // after end or a STOPPED after start. An exact hit on end returns at once, so
                // later events in the list are never examined.
                if (lifelist[i].timestamp == end) {
                    // an event exactly at the end of the span counts as running
                    return 0;
                }
            }
            // The indicator is 0 rather than a count, so callers write 0 for a running service and
            // null or nothing otherwise.
            if (active) {
                return 0;
            } else {
                return null;
            }

        } else
            return null;
    }

    /**
     * Holds the 77 keys, labels, separators and markup fragments that the renderers and the
     * constructor use by index; it is assigned once, at class load.
     */
    private static final String[] STRINGS;

    static {

        // Slots 0 to 76; the loop below fills each one exactly once, in index order.
        String[] result = new String[77];
        String[] initialString = result;
        int currentInd = 0;
        String temString = "";
        // Counts loop passes; pass i writes slot i, and the switch advances currentInd to i + 1
        // for the next pass.
        int i = -1;

        // Each pass transforms temString, stores it in the current slot and resets it; the
        // labelled break after slot 76 ends the loop.
        main_1:
        while (true) {

            i++;
            // Works on a character copy so each position can be changed in place before a new
            // String is built.
            char chars[] = temString.toCharArray();
            int n = chars.length;
            int j = 0;

            // XOR each character with a five-byte rotating key
            char c;
            // Runs exactly once: the for loop handles every character and the break follows it.
            while (true) {

                for (; n > j; j++) {
                    c = chars[j];
                    // The key position repeats every five characters, e.g. positions 0 and 5 use
                    // the same value.
                    switch (j % 5) {
                        case 0:
                            c = (char) (c ^ 0x75);
                            break;
                        case 1:
                            c = (char) (c ^ 0x6e);
                            break;
                        case 2:
                            c = (char) (c ^ 0x12);
                            break;
                        case 3:
                            c = (char) (c ^ 0x1a);
                            break;
                        default:
                            c = (char) (c ^ 0x1d);
                    }
                    chars[j] = c;
                }

                break;
            }
            // Interned, so equal entries share one instance; the renderers still compare metric
            // types with equals, so they do not rely on this.
            temString = new String(chars).intern();
            // Each case stores the finished string, resets temString for the next pass and points
            // currentInd at the next slot.
            switch (i) {
                case 0:
                    initialString[currentInd] = temString;
                    // Points back to the same array each time, so every store lands in result.
                    initialString = result;
                    temString = "";
                    currentInd = 1;
                    continue;

                case 1:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 2;
                    continue;

                case 2:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 3;
                    continue;

                case 3:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 4;
                    continue;

                case 4:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 5;
                    continue;

                case 5:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 6;
                    continue;

                case 6:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 7;
                    continue;

                case 7:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 8;
                    continue;

                case 8:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 9;
                    continue;

                case 9:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 10;
                    continue;

                case 10:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 11;
                    continue;

                case 11:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 12;
                    continue;

                case 12:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 13;
                    continue;

                case 13:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 14;
                    continue;

                case 14:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 15;
                    continue;

                case 15:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 16;
                    continue;

                case 16:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 17;
                    continue;

                case 17:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 18;
                    continue;

                case 18:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 19;
                    continue;

                case 19:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 20;
                    continue;

                case 20:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 21;
                    continue;

                case 21:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 22;
                    continue;

                case 22:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 23;
                    continue;

                case 23:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 24;
                    continue;

                case 24:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 25;
                    continue;

                case 25:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 26;
                    continue;

                case 26:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 27;
                    continue;

                case 27:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 28;
                    continue;

                case 28:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 29;
                    continue;

                case 29:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 30;
                    continue;

                case 30:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 31;
                    continue;

                case 31:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 32;
                    continue;

                case 32:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 33;
                    continue;

                case 33:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 34;
                    continue;

                case 34:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 35;
                    continue;

                case 35:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 36;
                    continue;

                case 36:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 37;
                    continue;

                case 37:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 38;
                    continue;

                case 38:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 39;
                    continue;

                case 39:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 40;
                    continue;

                case 40:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 41;
                    continue;

                case 41:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 42;
                    continue;

                case 42:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 43;
                    continue;

                case 43:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 44;
                    continue;

                case 44:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 45;
                    continue;

                case 45:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 46;
                    continue;

                case 46:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 47;
                    continue;

                case 47:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 48;
                    continue;

                case 48:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 49;
                    continue;

                case 49:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 50;
                    continue;

                case 50:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 51;
                    continue;

                case 51:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 52;
                    continue;

                case 52:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 53;
                    continue;

                case 53:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 54;
                    continue;

                case 54:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 55;
                    continue;

                case 55:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 56;
                    continue;

                case 56:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 57;
                    continue;

                case 57:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 58;
                    continue;

                case 58:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 59;
                    continue;

                case 59:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 60;
                    continue;

                case 60:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 61;
                    continue;

                case 61:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 62;
                    continue;

                case 62:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 63;
                    continue;

                case 63:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 64;
                    continue;

                case 64:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 65;
                    continue;

                case 65:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 66;
                    continue;

                case 66:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 67;
                    continue;

                case 67:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 68;
                    continue;

                case 68:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 69;
                    continue;

                case 69:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 70;
                    continue;

                case 70:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 71;
                    continue;

                case 71:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 72;
                    continue;

                case 72:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 73;
                    continue;

                case 73:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 74;
                    continue;

                case 74:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 75;
                    continue;

                case 75:
                    initialString[currentInd] = temString;
                    initialString = result;
                    temString = "";
                    currentInd = 76;
                    continue;

                // The last slot ends the loop instead of continuing, so the loop stops after
                // exactly 77 passes.
                case 76:
                    initialString[currentInd] = temString;
                    break main_1;

            }
        }
        // Published only after all 77 slots are filled, so the rest of the class always sees a
        // complete table.
        STRINGS = result;
    }
}
