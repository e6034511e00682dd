package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/**
 * The resources of this machine: its memory and processor cores.
 */
public class ResourceUtilizationUtil {

    public enum STORAGE_UNIT {
        GIGABYTE(1024L * 1024 * 1024);

        private final long bytes;

        STORAGE_UNIT(long bytes) {
            this.bytes = bytes;
        }
    }

    /** The machine's physical memory, in whole units. */
    public static long getTotalMemory(STORAGE_UNIT unit) {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize() / unit.bytes;
    }

    /** The processor cores this program may use. */
    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
