/*
 * Checks ProcessUtil on a Unix shell host. A script run through generateShellProcessBuilder gets
 * its argument, its environment and its working folder. A Java process is found by a unique marker
 * in its command line. Processes are killed both by pid and by executable name through pkill.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilTest {

    @Test
    void scriptsRunAndProcessesArePickedExactlyAndKilled(@TempDir Path dir) throws Exception {
        Path echo = Files.writeString(dir.resolve("echo.sh"), "echo \"$1\" \"$NAME\" $(pwd)\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quoted argument "a b" must reach the script as one word, and the map adds NAME. The
        // expected line ends with the real path of the working folder.
        assertEquals(0, ProcessUtil.waitForProcessExec(ProcessUtil.generateShellProcessBuilder(dir.toString(),
                echo.toString(), new String[] {"a b"}, Map.of("NAME", "c")), out));
        assertEquals("a b c " + dir.toRealPath() + "\n", out.toString());

        // A Java process that waits, with a marker among its arguments.
        Files.writeString(dir.resolve("Wait.java"), "class Wait { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        String marker = "marker-" + UUID.randomUUID();
        // The current JVM's own launcher runs Wait.java in source-file mode, so the child is a
        // Java process whose command line carries the marker.
        Process java = new ProcessBuilder(ProcessHandle.current().info().command().get(), "Wait.java", marker).directory(dir.toFile()).start();
        List<Integer> found = ProcessUtil.getJAVAProcessPIDUsingCommandLine(marker);
        assertEquals(List.of((int) java.pid()), found);
        assertTrue(ProcessUtil.isProcessAlive(found.get(0)));
        // Part of the marker, or an empty one, picks neither that process nor this one.
        for (String other : new String[] {"marker-", ""}) {
            List<Integer> picked = ProcessUtil.getJAVAProcessPIDUsingCommandLine(other);
            assertFalse(picked.contains(found.get(0)) || picked.contains((int) ProcessHandle.current().pid()), other);
        }
        // The kill by pid is confirmed by waitFor on the child, after which isProcessAlive reports
        // it gone.
        assertTrue(ProcessUtil.kill(found.get(0), null, "pkill"));
        assertTrue(java.waitFor(10, TimeUnit.SECONDS));
        assertFalse(ProcessUtil.isProcessAlive(found.get(0)));

        // A process killed by its exact name, with pkill.
        String name = "pu" + marker.substring(7, 15);
        // A copy of sleep under a unique name gives pkill a process name that matches nothing else
        // on the host.
        Path sleep = Files.copy(Path.of("/bin/sleep"), dir.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
        Process named = new ProcessBuilder(sleep.toString(), "60").start();
        assertTrue(ProcessUtil.kill(name, null, "pkill"));
        assertTrue(named.waitFor(10, TimeUnit.SECONDS));
    }
}
