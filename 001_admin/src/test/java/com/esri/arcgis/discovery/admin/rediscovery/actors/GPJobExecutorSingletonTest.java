package com.esri.arcgis.discovery.admin.rediscovery.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GPJobExecutorSingletonTest {

    @Test
    void executorStopsAtTheLocalAdminClient(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        CompletableFuture<Throwable> ended = new CompletableFuture<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.complete(e));
        try {
            GPJobExecutorSingleton executor = new GPJobExecutorSingleton("maps", "gp");
            // Its first step asks this machine's admin API for the service: this machine's record comes
            // from the site, which is never ready (its connection file's name is hidden ""), so the
            // initializer ends there and no scanner or executor starts.
            Throwable e = ended.get(10, TimeUnit.SECONDS);
            AdminClientException local = assertInstanceOf(AdminClientException.class, e.getCause());
            assertEquals(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(AGSIPUtil.getFQLocalHost()).message(), local.getMessage());
            assertEquals(AgsadminLogCode.SITE_NOT_READY.message(),
                    assertInstanceOf(AdminException.class, local.getCause()).getMessage());
            executor.shutdown();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
