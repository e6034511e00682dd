/*
 * Holds one service's pool figures: the folder, name and type are fixed by the constructor, while
 * the machine and every count are filled in afterwards through setters, so an instance read before
 * they are set shows null for the machine, zero for each count and statistics as available.
 */
package com.esri.arcgis.discovery.admin.services;

/**
 * The instance-pool statistics of one service on one machine.
 */
public class ServiceStatInfo {

    private final String folder;
    private final String name;
    private final String type;
    private String machineName;
    /**
     * Starts true, so a record reports its statistics as available unless a caller sets this
     * false.
     */
    private boolean statisticsAvailable = true;
    private int max;
    private int busy;
    private int free;
    private int notCreated;
    private int initializing;
    /**
     * Kept as a long, like the total busy time below; the pool counts above are ints.
     */
    private long transactions;
    private long totalBusyTime;

    /**
     * Takes only the service's identity; the machine name stays null until set.
     */
    public ServiceStatInfo(String folder, String name, String type) {
        this.folder = folder;
        this.name = name;
        this.type = type;
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public boolean isStatisticsAvailable() {
        return statisticsAvailable;
    }

    public void setStatisticsAvailable(boolean statisticsAvailable) {
        this.statisticsAvailable = statisticsAvailable;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getBusy() {
        return busy;
    }

    public void setBusy(int busy) {
        this.busy = busy;
    }

    public int getFree() {
        return free;
    }

    public void setFree(int free) {
        this.free = free;
    }

    public int getNotCreated() {
        return notCreated;
    }

    public void setNotCreated(int notCreated) {
        this.notCreated = notCreated;
    }

    public int getInitializing() {
        return initializing;
    }

    public void setInitializing(int initializing) {
        this.initializing = initializing;
    }

    public long getTransactions() {
        return transactions;
    }

    public void setTransactions(long transactions) {
        this.transactions = transactions;
    }

    public long getTotalBusyTime() {
        return totalBusyTime;
    }

    public void setTotalBusyTime(long totalBusyTime) {
        this.totalBusyTime = totalBusyTime;
    }
}
