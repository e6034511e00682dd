package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricReportTest {

    @Test
    void reportMergesTheStatisticsOfTwoMachines(@TempDir Path dir) throws Exception {
        String service = "services/a.MapServer";
        StatisticsStore store = new StatisticsStore(dir.toString());
        store.addSample("m1", StatType.USAGE_STAT, 60000, service, 2, 1, 0, 0, 300, 200);
        store.addSample("m2", StatType.USAGE_STAT, 120000, service, 3, 0, 1, 1, 600, 400);
        store.addSample("m2", StatType.USAGE_STAT, 720000, service, 4, 0, 0, 0, 400, 100);
        store.addSample("m2", StatType.INSTANCE_STAT, 720000, service, 2);

        // As the metric manager joins them (it cannot be made, see MetricManagerTest): each
        // machine's usage statistics over the metric's time slices go into one report.
        Metric metric = new Metric("requests");
        metric.setMetricQueries(new MetricQuery[] {new MetricQuery(new String[] {service}, new String[] {""})});
        TimeSpan[] slices = new TimeSpan(0, 1200000).splitByMinutes(10);
        MetricReport report = new MetricReport(Set.of(service), slices, metric);
        for (StatisticsReader reader : store.getReaders(StatType.USAGE_STAT)) {
            report.addMachineData(reader.getData(Set.of(service), slices));
        }
        ServiceStatistics[] merged = report.getConsolidatedData().get(service);
        assertEquals(5, merged[0].getTotalRequests());
        assertEquals(1, merged[0].getFailedRequests());
        assertEquals(2, merged[0].getUsageTimedoutRequests() + merged[0].getWaitTimedoutRequests());
        assertEquals(400, merged[0].getResponseTimesStatistic().getMaximum());
        assertEquals(180.0, merged[0].getResponseTimesStatistic().average());
        assertEquals(4, merged[1].getTotalRequests());

        // Every JSON key is hidden (""), so each level keeps its last entry; the metric type "" is
        // the first one tested, the total requests.
        assertEquals("{\"\":[[{\"\":[5,4]}]]}", report.toJSON().toString());
    }
}
