package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SparkTest {

    // stop(), which a failed start calls, runs only once no Java process has an empty argument: its markers are hidden too, and it kills the first such process.
    @Test
    void startAndStatusStopAtHiddenMarkersAndKeys(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        PlatformService spark = PlatformServiceFactory.getInstance().create(new JSONObject().put(PlatformServiceFactory.TYPE, "COMPUTE_PLATFORM"));
        // The master's and worker's command-line markers are hidden (""): a process is found only
        // when a Java process has an empty argument.
        assumeTrue(ProcessUtil.getJAVAProcessPIDUsingCommandLine("").isEmpty());
        assertEquals(State.STOPPED, spark.status());

        // The master's starter stops at the master URL, read from the site's store (none: the
        // connection file name is hidden); the worker's at the secret key, whose key is hidden.
        // Neither runs the start script; the start then stops both (no process has the empty
        // marker, so nothing is killed) and reports STOPPED.
        assertEquals(State.STOPPED, spark.start());
        assertEquals(State.STOPPED, spark.status());
        // that is where the master's configuration stops when called by itself
        assertThrows(NullPointerException.class, () -> SparkConfig.configSparkMaster(false, false));
    }
}
