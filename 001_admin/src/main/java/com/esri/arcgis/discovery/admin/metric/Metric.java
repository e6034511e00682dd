/*
 * Describes a metric and round-trips it through JSON. toJSON writes every field, with each query
 * as a pair of arrays (resources and metric types), and fromJSONString rebuilds a Metric from that
 * same shape. Fields start at defaults (no since, zero dates, interval -1, no metadata, no
 * queries) and are filled either by the setters or by the parser.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;

/**
 * The definition of a metric: what it reports on (its queries), over which period (a named period
 * back from now, "since", or a date range in milliseconds), at which aggregation interval (minutes;
 * -1 lets the period choose), with its metadata and the JSON it was defined with.
 */
public class Metric {

    static final String NAME = "name";
    static final String SINCE = "since";
    static final String FROM = "from";
    static final String TO = "to";
    static final String AGGREGATION_INTERVAL = "aggregationInterval";
    static final String METADATA = "metadata";
    static final String QUERIES = "queries";
    static final String RESOURCES = "resources";
    static final String METRIC_TYPES = "metrictypes";
    static final String JSON = "json";

    private String name;
    private String since = null;
    private long dateFrom = 0;
    private long dateTo = 0;
    private int aggregationInterval = -1;
    private JSONObject metadata = null;
    private MetricQuery[] metricQueries = new MetricQuery[0];
    private JSONObject json = null;

    public Metric(String name) {
        this.name = name;
    }

    public String getMetricName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    /**
     * Both bounds are set in one call and stored as given.
     */
    public void setDateRange(long dateFrom, long dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    public void setAggregationInterval(int aggregationInterval) {
        this.aggregationInterval = aggregationInterval;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public MetricQuery[] getMetricQueries() {
        // Returns the stored array itself, so a caller can replace its elements in place.
        return metricQueries;
    }

    public void setMetricQueries(MetricQuery[] metricQueries) {
        this.metricQueries = metricQueries;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public static JSONObject toJSON(Metric metric) {
        JSONArray queries = new JSONArray();
        for (MetricQuery query : metric.metricQueries) {
            // Arrays.asList wraps each query's arrays so they are written as JSON lists under the
            // keys that fromJSONString reads back.
            queries.put(new JSONObject().put(RESOURCES, Arrays.asList(query.resources)).put(METRIC_TYPES, Arrays.asList(query.metrictypes)));
        }
        // All fields go into one object under the same keys the parser reads, so a key renamed
        // here must be renamed there too.
        return new JSONObject().put(NAME, metric.name).put(SINCE, metric.since).put(FROM, metric.dateFrom)
                .put(TO, metric.dateTo).put(AGGREGATION_INTERVAL, metric.aggregationInterval)
                .put(METADATA, metric.metadata).put(QUERIES, queries).put(JSON, metric.json);
    }

    public static Metric fromJSONString(String jsonMetric) {
        JSONObject json = new JSONObject(jsonMetric);
        Metric metric = new Metric(json.getString(NAME));
        // The null fallback keeps since null when the key is missing, which matches the field's
        // default.
        metric.since = json.optString(SINCE, null);
        // getLong and getInt require from, to and aggregationInterval to be present. A record must
        // therefore carry all three even when since names the period instead of a range.
        metric.setDateRange(json.getLong(FROM), json.getLong(TO));
        metric.aggregationInterval = json.getInt(AGGREGATION_INTERVAL);
        // optJSONObject gives null when metadata or json is absent, so both are optional in a
        // record, unlike the keys read with get.
        metric.metadata = json.optJSONObject(METADATA);
        metric.json = json.optJSONObject(JSON);
        JSONArray queries = json.getJSONArray(QUERIES);
        // The array is sized from the JSON, so an empty queries list gives an empty array rather
        // than null, the same as the default.
        metric.metricQueries = new MetricQuery[queries.length()];
        for (int i = 0; i < queries.length(); i++) {
            JSONObject query = queries.getJSONObject(i);
            metric.metricQueries[i] = new MetricQuery(strings(query.getJSONArray(RESOURCES)), strings(query.getJSONArray(METRIC_TYPES)));
        }
        return metric;
    }

    /**
     * Copies a JSON array of strings into a Java array of the same length and order.
     */
    private static String[] strings(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
