/*
 * Opens filesystem configuration stores through the factory and checks what they keep and refuse:
 * a site key that survives reopening, validation of folder, type and site stamp, metric and
 * log-setting records, platform-service records, and the metric and site workflow locks. Each test
 * builds its own connection on its own temporary folder with the helper, so tests share no store
 * state. The lock checks depend on call order: a lock is taken, a second attempt is shown to time
 * out, then it is released and taken again with no wait, and released once more.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricQuery;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigStoreTest {

    /**
     * Sets only the three parts the tests vary (type, persistence class name, folder); the folder
     * is not created here, so a path that does not exist stays absent when validated.
     */
    static ConfigStoreConnection connection(ConfigStoreType type, String className, Path folder) {
        ConfigStoreConnection conn = new ConfigStoreConnection(type);
        conn.setConfigStoreClass(className);
        conn.setConnectionString(folder.toString());
        return conn;
    }

    @Test
    void factoryConnectsAFolderStoreAndValidateRefusesOthers(@TempDir Path dir) throws Exception {
        ConfigStoreConnection conn = connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir);
        // Opened with the flag true, the folder yields a non-empty site key, which the reopened
        // store below must match.
        String siteKey = ConfigStoreFactory.getConfigStore(conn, true).getSiteKey();
        assertFalse(siteKey.isEmpty());
        // The key is kept in the store; the older store class name opens the same store.
        ConfigStoreConnection older = connection(ConfigStoreType.FILESYSTEM, FSConfigStore.class.getName(), dir);
        assertEquals(siteKey, ConfigStoreFactory.getConfigStore(older, true).getSiteKey());
        // The same connection with the flag false ends in AdminException; the open and the key
        // read share one lambda, so the check holds whichever of them throws.
        assertThrows(AdminException.class, () -> ConfigStoreFactory.getConfigStore(conn, false).getSiteKey());

        // The "missing" folder is never made, so validation fails on a folder that is not there.
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(
                connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir.resolve("missing"))));
        // Only the type differs from the connection that works, so this refusal comes from AMAZON
        // not matching the folder-backed setup.
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(
                connection(ConfigStoreType.AMAZON, FSConfigPersistence.class.getName(), dir)));

        // With a stamp set on the connection, validate compares it with the store's own stamp,
        // which does not exist yet, so it throws; validateWithoutSiteStamp skips that comparison
        // and passes.
        conn.setSiteStamp("stamp-1");
        assertThrows(AdminException.class, () -> ConfigStoreFactory.validate(conn));
        ConfigStoreFactory.validateWithoutSiteStamp(conn);
        // Writes the matching text to site/stamp under the store folder; after this the same
        // validate call succeeds.
        Files.writeString(Files.createDirectories(dir.resolve("site")).resolve("stamp"), "stamp-1");
        ConfigStoreFactory.validate(conn);
    }

    @Test
    void metricRecordsTheirLockAndTheLogSettings(@TempDir Path dir) throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore(connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir), true);
        Metric metric = new Metric("requests");
        metric.setSince("last day");
        metric.setMetricQueries(new MetricQuery[] {new MetricQuery(new String[] {"services/a.MapServer"}, new String[] {"count"})});
        store.putMetric(metric);
        assertEquals("last day", store.getMetric("requests").getSince());
        // The single stored metric comes back first, and its query's public metrictypes field
        // holds exactly the types it was written with.
        assertArrayEquals(new String[] {"count"}, store.getAllMetrics()[0].getMetricQueries()[0].metrictypes);

        // A lock held is waited for until the timeout; released, it can be taken again.
        store.acquireMetricLock("requests", 1000);
        // The lock is still held by this same thread, so a second acquire waits 200 ms and fails
        // instead of re-entering.
        assertThrows(AdminException.class, () -> store.acquireMetricLock("requests", 200));
        store.releaseMetricLock("requests");
        // A free lock is taken even with a timeout of 0, since no waiting is needed.
        store.acquireMetricLock("requests", 0);
        store.releaseMetricLock("requests");
        store.removeMetric("requests");
        assertFalse(store.existsMetric("requests"));
        // Removing the only metric leaves an empty array, not null.
        assertEquals(0, store.getAllMetrics().length);

        // A store with no log settings answers null rather than throwing.
        assertNull(store.getLogConfig());
        store.putLogConfig(new LogConfig(new StatConfig("stats", 5)));
        // The StatConfig interval of 5 survives the write and read through the store.
        assertEquals(5, store.getLogConfig().getStatConfig().getSamplingInterval());
    }

    @Test
    void platformServiceRecordsAndTheSiteLock(@TempDir Path dir) throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore(connection(ConfigStoreType.FILESYSTEM, FSConfigPersistence.class.getName(), dir), true);
        // A service (its id, and its configuration for all else) whose configuration names a type
        // that no service class has.
        JSONObject config = new JSONObject().put("type", "QUEUE");
        // The handler answers getId with "queue" and every other call with the same JSONObject, so
        // anything the store reads from the service is that configuration.
        PlatformService service = (PlatformService) Proxy.newProxyInstance(PlatformService.class.getClassLoader(),
                new Class<?>[] {PlatformService.class}, (proxy, method, args) -> method.getName().equals("getId") ? "queue" : config);
        // No status is recorded yet, so the lookup gives null.
        assertNull(store.getPlatformServiceStatus("queue"));
        store.putPlatformServiceStatus(service, State.STARTING);
        // The status is filed under the service's id, so looking up "queue" finds it.
        assertEquals(State.STARTING, store.getPlatformServiceStatus("queue"));

        // Kept as its configuration, the service is made again by the factory, which refuses the type.
        assertNull(store.getPlatformService("queue"));
        store.putPlatformService(service);
        assertThrows(AdminException.class, () -> store.getPlatformService("queue"));
        // Listing rebuilds every stored service, so the one bad record makes the whole listing
        // fail.
        assertThrows(AdminException.class, store::getAllPlatformServices);

        // The site's workflow lock is waited for until the timeout; released, it can be taken again.
        store.acquireSiteWorkflowLock(1000);
        AdminException locked = assertThrows(AdminException.class, () -> store.acquireSiteWorkflowLock(200));
        // The message is built from the timeout passed in, so a 200 ms attempt reports 200.
        assertEquals(AgsadminLogCode.SITE_LOCK_TIMEOUT.params(200L).message(), locked.getMessage());
        store.releaseSiteWorkflowLock();
        // Once released, the site lock is free and is taken with no wait.
        store.acquireSiteWorkflowLock(0);
        store.releaseSiteWorkflowLock();
    }
}
