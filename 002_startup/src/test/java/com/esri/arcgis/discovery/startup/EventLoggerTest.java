/*
 * Runs the EventLogger handler in a child JVM given an OS name, with a script named eventcreate
 * first on its PATH that appends its arguments to a file, then checks which events were recorded.
 */
package com.esri.arcgis.discovery.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a JVM that logs through the handler, with a recording eventcreate first on its PATH.
 */
class EventLoggerTest {

    // The JDK reads os.name once, when it first starts a process, so Emit starts one before it
    // sets the name under test.
    private static final String PROGRAM = "public class Emit { public static void main(String[] a) throws Exception {"
            + " new ProcessBuilder(\"true\").start().waitFor(); System.setProperty(\"os.name\", a[0]);"
            + " java.util.logging.Logger l = java.util.logging.Logger.getLogger(\"app\");"
            + " l.setUseParentHandlers(false); l.addHandler(new com.esri.arcgis.discovery.startup.EventLogger());"
            + " l.severe(\"disk \\\"full\\\"\"); l.warning(\"slow\"); l.info(\"up\"); } }";

    @Test
    void onWindowsEachRecordBecomesAnEventOfItsType(@TempDir Path dir) throws Exception {
        Path recorded = emit(dir, "Windows Server 2019");
        // Polls up to 100 times, 100 ms apart (about ten seconds), until the file exists and holds
        // three lines.
        for (int i = 0; i < 100 && (!Files.exists(recorded) || Files.readAllLines(recorded).size() < 3); i++) {
            Thread.sleep(100);
        }
        List<String> events = Files.readAllLines(recorded);
        // Sorting drops the order the calls arrived in; the expected list is already sorted.
        events.sort(null);
        // SEVERE maps to ERROR, WARNING to WARNING and INFO to INFORMATION; the message's double
        // quotes arrive as single quotes.
        assertEquals(List.of("/T ERROR /ID 1 /L APPLICATION /SO app /D \"disk 'full'\"",
                "/T INFORMATION /ID 1 /L APPLICATION /SO app /D \"up\"",
                "/T WARNING /ID 1 /L APPLICATION /SO app /D \"slow\""), events);
    }

    @Test
    void elsewhereNothingIsWritten(@TempDir Path dir) throws Exception {
        assertFalse(Files.exists(emit(dir, "Linux")));
    }

    private static Path emit(Path dir, String osName) throws Exception {
        Path recorded = dir.resolve("events");
        Path script = dir.resolve("eventcreate");
        Files.writeString(script, "#!/bin/sh\necho \"$@\" >> '" + recorded + "'\n");
        script.toFile().setExecutable(true);
        Path program = dir.resolve("Emit.java");
        Files.writeString(program, PROGRAM);
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), program.toString(), osName);
        // Prepending the folder makes the script the eventcreate found first.
        builder.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.inheritIO().start();
        process.waitFor(60, TimeUnit.SECONDS);
        // exitValue throws if the child is still running after the 60-second wait; a nonzero exit
        // fails the test.
        assertEquals(0, process.exitValue());
        return recorded;
    }
}
