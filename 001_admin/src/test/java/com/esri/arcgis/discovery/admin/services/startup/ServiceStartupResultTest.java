package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceStartupResultTest {

    @Test
    void startupResultsToAndFromJSON(@TempDir Path home) throws Exception {
        System.setProperty(PathFinder.HOME_PROPERTY, home.toString());
        FQServiceName fqsn = new FQServiceName("maps", "roads", "MapServer");
        ServiceStartupReport report = new ServiceStartupReport(fqsn, "m1");
        report.putState(ServiceStartupState.STARTED_WITH_ERRORS);
        report.putMessage("slow");
        report.putCode(7);
        // The JSON keys are hidden (""): the code, put last, is all a report keeps, and reading it back
        // takes it for the state.
        assertEquals(Map.of("", "7"), report.toJSON().toMap());
        assertEquals(Map.of("", "slow"), report.toJSONEx(false).toMap());
        assertThrows(IllegalArgumentException.class, () -> report.fromJSON(report.toJSON()));

        // Working out a result from reports looks up the service in the site's store, which is named
        // by a connection file of a hidden name (""): the etc folder, which is no connection file.
        assertThrows(InvalidSiteException.class, () -> new ServiceStartupResult(fqsn, new ServiceStartupReport[] {report}));

        ServiceStartupResult failed = new ServiceStartupResult(fqsn, ServiceStartupState.FAILED, "no licence");
        assertEquals(Map.of("", "no licence"), failed.toJSON().toMap());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(failed);
        }
        ServiceStartupResult back;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            back = (ServiceStartupResult) in.readObject();
        }
        assertEquals("maps/roads.MapServer", back.getFQServiceName().getFQSN());
        assertEquals(ServiceStartupState.FAILED, back.getState(null));
        assertEquals("no licence", back.getErrorMessage());

        // A machine that sent no reports reads back with an empty report list.
        bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(FQServiceName.toJSON(fqsn).toString());
            out.writeObject(ServiceStartupState.FAILED);
            out.writeObject("");
            out.writeInt(1);
            out.writeObject("m1");
            out.writeObject(ServiceStartupState.FAILED);
            out.writeInt(0);
        }
        ServiceStartupResult silent = new ServiceStartupResult();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            silent.readExternal(in);
        }
        assertEquals(Map.of("", List.of(Map.of("", List.of()))), silent.toJSON().toMap());
    }
}
