package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Starts, inspects and stops processes of this machine. Processes are picked by an exact match: by
 * their name, or by one argument of their command line; a name or argument that no process has
 * picks none.
 */
public class ProcessUtil {

    static final String DEFAULT_SIGNAL = "TERM";

    /** A builder that runs the script with the arguments through the system's shell, in the working folder. */
    public static ProcessBuilder generateShellProcessBuilder(String workDir, String script, String[] args) {
        List<String> command = new ArrayList<String>();
        if (OSUtil.isWindows()) {
            command.addAll(Arrays.asList("cmd.exe", "/c"));
        } else {
            command.add("/bin/bash");
        }
        command.add(script);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(new File(workDir));
    }

    /** As above, with the variables added to the process's environment. */
    public static ProcessBuilder generateShellProcessBuilder(String workDir, String script, String[] args,
            Map<String, String> environment) {
        ProcessBuilder builder = generateShellProcessBuilder(workDir, script, args);
        builder.environment().putAll(environment);
        return builder;
    }

    /** Starts a process from the builder, drops its output and waits for it to end; its exit value. */
    public static int waitForProcessExec(ProcessBuilder builder) throws IOException, InterruptedException {
        return waitForProcessExec(builder, OutputStream.nullOutputStream());
    }

    /** Starts a process from the builder, copies its output and errors to the stream and waits for it to end; its exit value. */
    public static int waitForProcessExec(ProcessBuilder builder, OutputStream out) throws IOException, InterruptedException {
        Process process = builder.redirectErrorStream(true).start();
        Pipe pipe = new Pipe(process.getInputStream(), out);
        pipe.start();
        int exitValue = process.waitFor();
        pipe.join();
        return exitValue;
    }

    /** Sends the signal (TERM when null) to the process of that id (pkill is not needed for that); false when no such process took it. */
    public static boolean kill(int pid, String signal, String pkillPath) throws IOException, InterruptedException {
        return waitForProcessExec(new ProcessBuilder("kill", "-s", signal == null ? DEFAULT_SIGNAL : signal,
                Integer.toString(pid))) == 0;
    }

    /**
     * Sends the signal (TERM when null), with the pkill program at that path, to the processes whose
     * name is exactly the given one; false when none took it.
     */
    public static boolean kill(String processName, String signal, String pkillPath) throws IOException, InterruptedException {
        return waitForProcessExec(new ProcessBuilder(pkillPath, "--signal", signal == null ? DEFAULT_SIGNAL : signal,
                "-x", processName)) == 0;
    }

    /** The ids, in their order, of the Java processes of which one command-line argument is the marker. */
    public static List<Integer> getJAVAProcessPIDUsingCommandLine(String marker) {
        List<Integer> pids = new ArrayList<Integer>();
        ProcessHandle.allProcesses().sorted().forEach(process -> {
            ProcessHandle.Info info = process.info();
            Optional<String> command = info.command();
            if (command.isPresent() && isJava(command.get())
                    && Arrays.asList(info.arguments().orElse(new String[0])).contains(marker)) {
                pids.add((int) process.pid());
            }
        });
        return pids;
    }

    public static boolean isProcessAlive(int pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    private static boolean isJava(String command) {
        String name = Paths.get(command).getFileName().toString();
        return name.equals("java") || name.equals("java.exe");
    }
}
