package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies a stream into another until the first one ends, such as a process's output
 * into a log. The target is flushed, not closed.
 */
public class Pipe extends Thread {

    private final InputStream in;
    private final OutputStream out;

    public Pipe(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            // the source or the target is gone: nothing more to copy
        }
    }
}
