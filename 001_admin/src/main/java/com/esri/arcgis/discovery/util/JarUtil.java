package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads jars at run time. The JVM's own class path cannot grow, so the jars go into one class
 * loader kept here (a child of this class's loader), which becomes the context class loader of the
 * calling thread.
 */
public class JarUtil {

    private static final JarLoader loader = new JarLoader(JarUtil.class.getClassLoader());

    public static void loadJar(String path) throws FileNotFoundException, MalformedURLException {
        File jar = new File(path);
        if (!jar.isFile()) {
            throw new FileNotFoundException(path);
        }
        loader.add(jar.toURI().toURL());
        Thread.currentThread().setContextClassLoader(loader);
    }

    /** The loader that holds the jars loaded so far. */
    public static ClassLoader getClassLoader() {
        return loader;
    }

    private static class JarLoader extends URLClassLoader {

        JarLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        void add(URL url) {
            addURL(url);
        }
    }
}
