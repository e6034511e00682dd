package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDeployerTest {

    @Test
    void deployStopsAtTheSitesStore(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        Path deploy = Files.createDirectory(home.resolve("deploy"));
        Files.writeString(deploy.resolve("m1.json"), Metric.toJSON(new Metric("m1")).toString());
        Files.writeString(deploy.resolve("readme.txt"), "not a metric");
        Files.writeString(deploy.resolve("services.xml"), "<Services><Service><ServiceName>roads</ServiceName>"
                + "<Type>MapServer</Type></Service></Services>");

        // The bundle's name and format are hidden (""): no description bundle is loaded.
        AutoDeployer deployer = new AutoDeployer(deploy.toString());
        assertNull(deployer.getItemInfoFromResourceBundle("", new Service(new ServiceTypeInfo("MapServer"))));

        // The site's connection file is named by a hidden string (""), so the site never connects
        // and has no store: deploying stops at the first look at the site's folders.
        AdminException e = assertThrows(AdminException.class, () -> deployer.deploy("default"));
        assertInstanceOf(NullPointerException.class, e.getCause());
        assertEquals(3, Files.list(deploy).count());

        // The metrics' file suffix is hidden (""): every file is read, and what is not a metric is skipped.
        Metric[] metrics = deployer.getAllMetrics(deploy.toString());
        assertEquals(1, metrics.length);
        assertEquals("m1", metrics[0].getMetricName());
    }
}
