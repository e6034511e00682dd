package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RabbitMQTest {

    @Test
    void theBrokerServiceCannotBeMade(@TempDir Path home) {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        // The install folder comes from an environment variable whose name is hidden (""):
        // System.getenv("") is null, and Paths.get(null, ...) fails in the class's static initializer,
        // so no start, status or stop ever runs (and no script or broker is needed).
        ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
                () -> PlatformServiceFactory.getInstance().create(new JSONObject().put(PlatformServiceFactory.TYPE, "MESSAGE_BUS")));
        assertTrue(error.getCause() instanceof NullPointerException);

        // The crash check reports through the broker service's logger: the class stays unusable.
        CountDownLatch crashSignal = new CountDownLatch(1);
        assertThrows(NoClassDefFoundError.class, new CrashCheckTask(null, crashSignal)::run);
        assertEquals(1, crashSignal.getCount());
    }
}
