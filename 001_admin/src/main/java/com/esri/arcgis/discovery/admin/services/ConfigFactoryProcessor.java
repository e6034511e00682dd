/*
 * Keeps one process-wide object that owns two ConfigFactoryProcessorImpl instances and hands each
 * service lifecycle call to one of them. The choice is made per call from the service's provider
 * string through Service.isRuntime11. Datasource validation always goes to the runtime-11 instance
 * and the test hook always goes to the legacy one. shutdown clears the initialized flag, so the
 * next getInstance call builds two fresh instances before returning.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor {
    /**
     * Written by initialize and shutdown and read through the synchronized isInitialized;
     * getInstance uses it to decide whether to rebuild after a shutdown.
     */
    private volatile boolean initialized = false;
    private ConfigFactoryProcessorImpl legacyImpl = null;
    private ConfigFactoryProcessorImpl runtime11Impl = null;
    /**
     * Printed by main after the test call succeeds.
     */
    private static final String TEST_MESSAGE = unscramble("");

    // Stored strings are XOR-scrambled with a repeating five-value key.
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The holder class is loaded on first access, so the single instance is created lazily and
     * only once by the JVM's class initialization.
     */
    private static class InstanceHolder {
        private final static ConfigFactoryProcessor instance = new ConfigFactoryProcessor();
    }
    
    /**
     * Rebuilds both implementations if shutdown has run; any failure while initializing is
     * rethrown wrapped in a RuntimeException.
     */
    public static ConfigFactoryProcessor getInstance() {
        if (!InstanceHolder.instance.isInitialized()) {
            try {
                InstanceHolder.instance.initialize();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return InstanceHolder.instance;
    }
    
    /**
     * The constructor already initializes, so the first getInstance call finds the flag set and
     * skips a second initialization.
     */
    private ConfigFactoryProcessor() {
        try {
            initialize();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The flag is cleared before the implementations stop; if legacyImpl.shutdown throws,
     * runtime11Impl is not shut down.
     */
    public void shutdown() {
        initialized = false;
        legacyImpl.shutdown();
        runtime11Impl.shutdown();
    }
    
    /**
     * Each call replaces both implementation references with new instances.
     */
    private synchronized void initialize() throws Exception {
        legacyImpl = new ConfigFactoryProcessorImpl();
        runtime11Impl = new ConfigFactoryProcessorImpl();
        initialized = true;
    }    
    
    private synchronized boolean isInitialized() {
        return this.initialized;
    }
            
    /**
     * Ignores any provider and always validates with the runtime-11 implementation.
     */
    public void validateDatasource(String data, String type, DataItemValidationResult result) throws Exception {
        runtime11Impl.validateDatasource(data, type, result);
    }       
    
    /**
     * Reads the provider from the service; when Service.isRuntime11 returns true the runtime-11
     * instance is chosen, and for any other value the legacy one.
     */
    private ConfigFactoryProcessorImpl selectProcessor(Service service) throws Exception {
        ConfigFactoryProcessorImpl processor = null;
        
        String runtime = service.getProvider();
        
        try {
            if (Service.isRuntime11(runtime)) {
                processor = runtime11Impl;
            } else {
                processor = legacyImpl;
            }
        } catch (Exception e) {
            // Rethrown unchanged, so callers see the original exception from Service.isRuntime11.
            throw e;
        }
        
        return processor;
    }
    
    /**
     * Returns the Service produced by the chosen implementation; onRename below follows the same
     * pattern.
     */
    public Service onAdd(String cfgFileDir, Service service) throws Exception {
        return selectProcessor(service).onAdd(cfgFileDir, service);
    }

    /**
     * Like the other void lifecycle methods, this only forwards the call and lets exceptions
     * propagate.
     */
    public void onStart(String cfgFileDir, Service service) throws Exception {
        selectProcessor(service).onStart(cfgFileDir, service);
    }
    
    public Service onRename(String cfgFileDir, Service service) throws Exception {
        return selectProcessor(service).onRename(cfgFileDir, service);
    }

    public void onRemove(String cfgFileDir, Service service) throws Exception {
        selectProcessor(service).onRemove(cfgFileDir, service);
    }

    public void beforeStart(String cfgFileDir, Service service) throws Exception {
        selectProcessor(service).beforeStart(cfgFileDir, service);
    }

    public void beforeStop(String cfgFileDir, Service service) throws Exception {
        selectProcessor(service).beforeStop(cfgFileDir, service);
    }

    public void onStop(String cfgFileDir, Service service) throws Exception {
        selectProcessor(service).onStop(cfgFileDir, service);
    }
    
    public void test() throws Exception {
        legacyImpl.test();
    }
    
    /**
     * Exercises the legacy implementation through the singleton, then prints the stored message.
     */
    public static void main(String[] args) throws Exception {
        ConfigFactoryProcessor impl = ConfigFactoryProcessor.getInstance();
        impl.test();
        System.out.println(TEST_MESSAGE);
    }    
}
