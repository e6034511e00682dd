/*
 * Manages stored metric definitions, builds metric reports from collected statistics, and spreads
 * statistics settings across server machines. Metric create, update and delete go through the
 * ConfigStore set by initialize, and each takes a per-name metric lock that a finally block
 * releases. getMetricReport turns a metric's period into a time span and a bucket size, merges the
 * resources and metric types of its queries, then reads usage, instance and lifecycle statistics
 * from a StatisticsStore into a MetricReport. updateStatConfig saves the settings to the config
 * store first, then applies them on every machine in parallel through StatConfigUpdater tasks:
 * in-process for this host and over an AdminClient for the others.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MetricManager implements ResourceManager {

	/**
	 * Null until initialize runs; every metric method dereferences it, so initialize must be
	 * called first.
	 */
	private ConfigStore configStore = null;

	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	/**
	 * The admin property value is read as minutes and converted to milliseconds, so 5 becomes
	 * 300000; parseLong fails construction if the value is not a number. The strings table is
	 * filled by the static block at the end of the class, which runs before any instance is built.
	 */
	private long lockTimeoutMillis = Long.parseLong(AdminProperties
			.get(strings[2])) * 60 * 1000;

	private String adminProperty = AdminProperties.get(strings[1]);

	private String sitePassword;
	
	@Override
	public void initialize(ConfigStore configStore, SiteManager siteMgr)
			throws AdminException {
		// A null store is rejected before any field changes, which leaves the manager
		// uninitialized.
		Args.checkForNull(configStore);
		this.configStore = configStore;
		this.sitePassword = configStore.getSitePassword();
	}

    /**
     * Holder idiom: the JVM initializes InstanceHolder, and so creates the single MetricManager,
     * only on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final MetricManager instance = new MetricManager();
    }
    
    public static MetricManager getInstance() {
        return InstanceHolder.instance;
    }   
    
	@Override
	public void refresh(ConfigStore configStore) throws AdminException {

	}

	@Override
	public void cleanup() throws AdminException {
		// Deletes metrics one at a time. The first failure stops the loop and is rethrown, so
		// metrics deleted before it stay deleted and the rest remain.
		try {
			Metric[] metricsArray = configStore.getAllMetrics();
			for (Metric metric : metricsArray) {
				deleteMetric(metric.getMetricName());
			}
		} catch (AdminException ae) {
			logger.debug(ae.getLocalizedMessage());
			throw ae;
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			throw new AdminException(e);
		}
	}

	public void deleteMetric(String metricName) throws AdminException{
		Args.checkForNull(metricName);

		try {
			// The lock is taken with the configured timeout before removal, and the finally block
			// releases it on success and failure alike.
			configStore.acquireMetricLock(metricName, lockTimeoutMillis);
			configStore.removeMetric(metricName);
			logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName));
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), ae);
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
			throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e); 
		} finally {
			if (configStore != null && metricName != null) {
				configStore.releaseMetricLock(metricName);
			}
		}
	}

	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}
    
	/**
	 * Returns all of metrics in the configuration store.
	 * 
	 * @return list of metrics
	 * @throws AdminException
	 */
	public Metric[] getAllMetrics() throws AdminException{
		try {
			return configStore.getAllMetrics();
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, ae);
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
		} 
	}
	
	/**
	 * Every failure, including the duplicate-name rejection from storeMetric, is logged and
	 * rethrown as a new AdminException carrying the creation-failed code.
	 */
	public void addMetric(Metric metric)throws AdminException{
		try{
			logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC
					.params(metric.getMetricName()));
			storeMetric(metric, true);			
			logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED
					.params(metric.getMetricName()));
		} catch (Exception e) {
			LogCode logCode = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
			logger.log(Level.SEVERE, logCode, e);
			throw new AdminException(logCode, e);
		}
	}
	
	/**
	 * With isNew true, an existing name is rejected before the lock is taken; with false, the
	 * metric is written over whatever the store holds. Other exceptions are wrapped in
	 * AdminException, and the lock for the name is released in finally.
	 */
	private void storeMetric(Metric metric, boolean isNew) throws Exception {
		Args.checkForNull(metric);
		try {
			if (isNew && configStore.existsMetric(metric.getMetricName())) {
				String error = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()).message();
				logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()));
				throw new Exception(error);
			}

			configStore.acquireMetricLock(metric.getMetricName(), lockTimeoutMillis);
			configStore.putMetric(metric);			
		} catch (AdminException ae) {
			throw ae;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			if (configStore != null && (metric.getMetricName() != null)) {
				configStore.releaseMetricLock(metric.getMetricName());
			}
		}
	}
	
	public Metric getMetric(String MetricName) throws AdminException{
		Args.checkForNull(MetricName);
		try{
			return configStore.getMetric(MetricName);
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), ae);
			throw ae;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
		}
	}
	
	/**
	 * Serves as an existence check: it throws METRIC_DOES_NOT_EXIST when the store returns null
	 * for the name.
	 */
	private Metric getExistingMetric(String MetricName) throws AdminException {
		Metric metric = configStore.getMetric(MetricName);
		try {
			if (metric == null) {
				throw new AdminException(
						AgsadminLogCode.METRIC_DOES_NOT_EXIST
								.params(MetricName).message());
			}
		} catch (AdminException ae) {
			throw ae;
		}
		return metric;
	}
	
	/**
	 * Confirms the old metric still exists, copies every field of updatedMetric onto
	 * existingMetric, name included, then stores it under the lock for the new name.
	 * existingMetric is changed in memory before the store write, so a failed write still leaves
	 * the caller's object modified.
	 */
	public void updateMetric(Metric existingMetric, Metric updatedMetric) throws AdminException{
		String metricName = updatedMetric.getMetricName();
        try {
        	getExistingMetric(existingMetric.getMetricName());
            existingMetric.setName(metricName);
            existingMetric.setSince(updatedMetric.getSince());
            existingMetric.setDateRange(updatedMetric.getDateFrom(), updatedMetric.getDateTo());
            existingMetric.setAggregationInterval(updatedMetric.getAggregationInterval());
            existingMetric.setMetadata(updatedMetric.getMetadata());
            existingMetric.setMetricQueries(updatedMetric.getMetricQueries());
            existingMetric.setJson(updatedMetric.getJson());

            // Lock and release both use the new name, so a rename locks the target name rather
            // than the old one.
            configStore.acquireMetricLock(metricName, lockTimeoutMillis);
            configStore.putMetric(existingMetric);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(metricName));
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
        } finally {
            if (configStore != null && metricName != null) {
                configStore.releaseMetricLock(metricName);
            }
        }
	}
    
    /**
     * Starts from the logger's own stat settings, then prefers the config store's copy; a store
     * with no settings yields defaults under the default stats dir. If reading the store throws,
     * the logger's value is returned and only a debug line is written.
     */
    public StatConfig getStatConfig() {
        StatConfig statConfig = logger.getConfig().getStatConfig();
         try {
             statConfig = ConfigStoreFactory
             .getConfigStore().getLogConfig().getStatConfig();
             if(statConfig == null){
            	 statConfig = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
             }
         } catch (Exception e) {
             logger.debug(strings[0] + e.getLocalizedMessage());
         }
         
         return statConfig;
	}
    
	private ServerMachine[] getServerMachines() throws AdminException {
		return SiteManager.getInstance().getServerMachineManager()
				.getAllServerMachines();
	}
	
	/**
	 * Targets every registered server machine.
	 */
	public void updateStatConfig(StatConfig statConfig) throws AdminException {
		ServerMachine[] machines = getServerMachines();
		updateStatConfig(Arrays.asList(machines), statConfig);
	}

	public void updateStatConfig(List<ServerMachine> machines, StatConfig globalStat) throws AdminException {

		List<Callable<StatConfigUpdater>> callables = new ArrayList<Callable<StatConfigUpdater>>();

		// The settings are saved to the config store before any machine is touched; if saving
		// fails, nothing is pushed and the caller gets LOGSETTING_SAVE_FAIL. The logger's
		// LogConfig object is updated in place.
		try {
			ConfigStore cs = ConfigStoreFactory.getConfigStore();
			LogConfig logConfig = logger.getConfig();
			logConfig.setStatConfig(globalStat);
			cs.putLogConfig(logConfig);
		} catch (Exception e){
			AgsadminLogCode code = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
			logger.log(Level.WARNING, code, e);
			throw new AdminException(code, e);
		}


		// Falls back to a fixed host name when the fully qualified local name can't be resolved.
		// This value decides which machine is updated in-process.
		String localhost = strings[3];
        try{
            localhost = AGSIPUtil.getFQLocalHost();
        }catch(Exception e){
            // keep the default host name
        }
		// One task is created per machine; an empty list skips the parallel run entirely.
		for (ServerMachine machine : machines) {
			callables.add(new StatConfigUpdater(machine, globalStat, localhost));
		}
		
		if (callables.size() > 0) {
			try {
				// Tasks run in parallel with a 120-second limit. Each future yields its own
				// updater, so the loop can read the machine name and the captured exception.
				List<Future<StatConfigUpdater>> futureList = CallableUtil
						.execute(callables, 120, TimeUnit.SECONDS);
				for (Future<StatConfigUpdater> future : futureList) {
					try {
						StatConfigUpdater updater = future.get();
						if(updater.getException() != null){
							// A failure on this host is only logged, while a failed remote machine
							// is also flagged for synchronization with the error text appended.
							if (updater.machineName.equalsIgnoreCase(localhost)) {
								logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.
										params(updater.machineName));
							}else{
								logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.
                            params(updater.machineName), updater.getException());
								SiteManager.getInstance().getServerMachineManager()
										.setSynchronizeFlag(true,
                                            updater.machineName, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(updater.machineName).message()+updater.getException());
							}
						}
					} catch (Exception e) {
						// a failed machine is skipped
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends result collection: machines not yet checked are neither logged
				// nor flagged, and no exception reaches the caller.
				logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, e);
			}
		}
	}
	
	/**
	 * Applies the settings to this process's logger and hands the whole LogConfig to the log
	 * service MXBean. If that bean can't be found, the change is only logged, not thrown.
	 */
	public void updateStatConfigLocal(StatConfig globalStat)
			throws AdminException {
		LogConfig localLogConfig = logger.getConfig();
		localLogConfig.setStatConfig(globalStat);

		LogServiceMXBean logFacade = LogService
				.getLogServiceMXBean(PathFinder.getEtcDir(false));
		if (logFacade != null) {
			logFacade.configure(localLogConfig);
		} else {
			logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE);
		}
	}

	/**
	 * Returns null when the site is not configured; otherwise it builds a client for the machine's
	 * admin URL, authenticated with a freshly generated admin token. A null result makes the
	 * caller's updateStatsLocal call throw, which StatConfigUpdater records as that machine's
	 * failure.
	 */
	private AdminClient getAdminClient(String machineName) throws Exception {
		AdminClient client = null;
		SiteManager siteManager = SiteManager.getInstance();
		if (siteManager.isSiteConfigured()) {
			ServerMachine machine = siteManager.getServerMachineManager()
					.getServerMachine(machineName);
			String generatedServerToken = AdminTokenUtil
					.generateAdminToken(ConfigStoreFactory.getConfigStore());
			client = new AdminClient(machine.getAdminURL(),
					generatedServerToken);
		}
		return client;
	}
	
	/**
	 * Uses the configured statistics dir when getStatConfig returns one, and the default
	 * otherwise; any construction failure becomes an unchecked RuntimeException.
	 */
	private StatisticsStore createStatisticsStore() {

		String statsDir = StatConfig.defaultStatConfig(
				PathFinder.getDefaultStatsDir()).getStatisticsDir();
		StatConfig statConfig = getStatConfig();
		if (statConfig != null) {
			statsDir = statConfig.getStatisticsDir();
		}

		StatisticsStore statStore = null;
		try {
			statStore = new StatisticsStore(statsDir + File.separator + strings[5]);
			statStore.setLogger(logger);
			return statStore;
		} catch (Exception e) {
			String message = strings[4];
			logger.debug(message);
			throw new RuntimeException(message);
		}
	}	
	
	/**
	 * Builds a report in stages: resolve the time span and bucket size from the metric's period,
	 * collect paths and metric types from its queries, then read each kind of statistic those
	 * types call for. Every exception, including the AdminExceptions raised inside, is logged and
	 * rethrown as one AdminException whose message carries the full stack trace.
	 */
	public MetricReport getMetricReport(Metric metric, Filter filter) throws Exception{
		
		try{
			Args.checkForNull(strings[22], metric);

			Args.checkForNull(strings[8], filter);			
			
			TimeSpan timespan = null;
			int interval = -1;
			// Example: a sampling interval of 5 gives aggInterval 300000 ms, and a clock of
			// 1000123456 ms is rounded down to 999900000, the start of the current sampling slot,
			// so calls within one slot share the same end time.
			int samplingInterval = getStatConfig().getSamplingInterval();
			
			long aggInterval = samplingInterval * 60000;
			long now = (long)Math.floor(System.currentTimeMillis() / aggInterval) * aggInterval;

			// resolve the period name by its hash code, then by equality
			String since = metric.getSince();
			int period = -1;
			switch (since.hashCode()) {
			case 534137325:
				if (since.equals(strings[14])) {
					period = 0;
				}
				break;
			case -675510701:
				if (since.equals(strings[9])) {
					period = 1;
				}
				break;
			case 534574077:
				if (since.equals(strings[17])) {
					period = 2;
				}
				break;
			case -617001097:
				if (since.equals(strings[15])) {
					period = 3;
				}
				break;
			case 534633542:
				if (since.equals(strings[19])) {
					period = 4;
				}
				break;
			case 1999208305:
				if (since.equals(strings[7])) {
					period = 5;
				}
				break;
			default:
				break;
			}

			// Periods 0 to 4 look back a fixed length from now (1 hour, 1 day, 7 days, 30 days and
			// 365 days) and are bucketed at 5, 30, 240, 1440 and 10080 minutes.
			switch(period){
			case 0:
				timespan = new TimeSpan(now - (60 * 60 * 1000), now);
				interval = 1 * 5; // 5 minutes
				break;
			case 1:
				timespan = new TimeSpan(now - (24 * 60 * 60 * 1000), now);
				interval = 6 * 5; // 30 minutes
				break;
			case 2:
				timespan = new TimeSpan(now - (7 * 24 * 60 * 60 * 1000), now);
				interval = 8 * 30; // 240 minutes
				break;
			case 3:
				// The long cast is needed because 30 days is 2592000000 ms, beyond
				// Integer.MAX_VALUE of 2147483647, so int arithmetic would overflow; 7 days, at
				// 604800000 ms, still fits.
				timespan = new TimeSpan(now - ((long)30 * 24 * 60 * 60 * 1000), now);
				interval = 24 * 60; // 1440 minutes
				break;
			case 4:
				timespan = new TimeSpan(now - ((long)365 * 24 * 60 * 60 * 1000), now);
				interval = 7 * 24 * 60; // 10080 minutes
				break;
			// For a custom range the bucket size grows with the span: a 3-day range of 259200000
			// ms is not under one day but is under seven, which gives 240 minutes.
			case 5:
				timespan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
				if(timespan.size() < 1 * 60 * 60 * 1000)
					interval = 1 * 5;
				else if(timespan.size() < 24 * 60 * 60 * 1000)
					interval = 6 * 5;
				else if(timespan.size() < 7 * 24 * 60 * 60 * 1000)
					interval = 8 * 30;
				else if(timespan.size() < (long)30 * 24 * 60 * 60 * 1000)
					interval = 24 * 60;
				else
					interval = 7 * 24 * 60;
				break;
			default:
				throw new AdminException(strings[13] + metric.getMetricName() + strings[10]);
			}
			
			// An aggregation interval other than -1 overrides the chosen size, but nothing finer
			// than the sampling interval is allowed, so a configured 1 with sampling 5 becomes 5.
			int configInterval = metric.getAggregationInterval();
			if(configInterval != -1){
				interval = configInterval;
			}
			
			if(interval < samplingInterval){
				interval = samplingInterval;
			}
			
			// timespans is the span divided using the chosen minute count, and every reader below
			// aggregates against it.
			TimeSpan[] timespans = timespan.splitByMinutes(interval);
			
			// Sets merge the resources and metric types of all queries, so a path named by several
			// queries is read only once.
			Set<String> allPaths = new HashSet<String>();
			Set<String> allMetricTypes = new HashSet<String>();
			MetricQuery[] metricQueries = metric.getMetricQueries();
			for(MetricQuery metricQuery : metricQueries){
						
				String[] resources = metricQuery.resources;
				String[] metricTypes = metricQuery.metrictypes;
				
				allPaths.addAll(Arrays.asList(resources));
				allMetricTypes.addAll(Arrays.asList(metricTypes));
			}
			
			// This metric type collapses the buckets into one that covers the whole span.
			if(allMetricTypes.contains(strings[24])){
				timespans = new TimeSpan[1];
				timespans[0] = timespan;
			}
			
			MetricReport report = new MetricReport(allPaths, timespans, metric);
			
			// first do the metrics with usage stat
			StatisticsStore statisticsStore = createStatisticsStore();
			StatisticsReader statReader = null;
			HashMap metaData = null;
			
			// A usage reader is used only if its own span overlaps the requested one and its
			// machine passes the filter; an empty machine filter admits every machine. Readers
			// that return null data are skipped.
			if (hasUsageStat(allMetricTypes)) {
				List<StatisticsReader> statReaderList = statisticsStore
						.getReaders(StatType.USAGE_STAT);
				for (int i = 0; i < statReaderList.size(); i++) {
					statReader = statReaderList.get(i);
					if (statReader.getTimeSpan().overlaps(timespan)) {							
						if (filter.getMachineNames().isEmpty()
								|| filter.getMachineNames().contains(
										statReader.getMachineName())) {
													
							metaData = statReader.getData(allPaths,
									timespans);
							if (metaData == null) {
								continue;
							}
							report.addMachineData(metaData);
						}
					}
				}
			}
			
			// Instance statistics follow the same overlap and machine-filter rules as usage
			// statistics.
			if (allMetricTypes.contains(strings[18])
					|| allMetricTypes.contains(strings[20])) {

				List<StatisticsReader> statReaderList = statisticsStore
						.getReaders(StatType.INSTANCE_STAT);
				for (int i = 0; i < statReaderList.size(); i++) {
					statReader = statReaderList.get(i);
					if (statReader.getTimeSpan().overlaps(timespan)) {							
						if (filter.getMachineNames().isEmpty()
								|| filter.getMachineNames().contains(
										statReader.getMachineName())) {
													
							metaData = statReader.getData(allPaths,
									timespans);
							if (metaData == null) {
								continue;
							}
							report.addMachineData(metaData);
						}
					}
				}
			}
				
			// Lifecycle data is read only for paths with the matching prefix, and these readers
			// are not checked against the time span or the machine filter. The report is sorted
			// once all readers are merged.
			if (allMetricTypes.contains(strings[21])
					|| allMetricTypes.contains(strings[16])) {
				Set<String> resourcePaths = new HashSet<String>();
				for(String path : allPaths){
					if(path.startsWith(strings[26])){
						resourcePaths.add(path);
					}					
				}
									
				if(resourcePaths.size() != 0){
					List<StatisticsReader> statReaders = statisticsStore
							.getReaders(StatType.LIFECYCLE_STAT);
	
					Iterator<StatisticsReader> statReaderIt = statReaders
							.iterator();
	
					HashMap machineData = null;
					while (statReaderIt.hasNext()) {
						statReader = statReaderIt.next();
	
						machineData = statReader
								.getLifecycleData(resourcePaths);
						if (machineData == null) {
							continue;
						}
						report.addMachineLifecycleData(machineData);
					}
				}
				
				report.sort();
			}
			
			// This type may not be combined with any other; mixing it raises an AdminException,
			// which the outer catch wraps again.
			if (allMetricTypes.contains(strings[25])){
				if(allMetricTypes.size() > 1){
					throw new AdminException(strings[11]);
				}
				Set<String> machinePaths = new HashSet<String>();
				for(String path : allPaths){
					if(path.startsWith(strings[12])){
						if(path.endsWith("")){
							machinePaths.add(path);
						}
					}					
				}
									
				if(machinePaths.size() != 0){
					List<StatisticsReader> statReaders = statisticsStore
							.getReaders(StatType.LIFECYCLE_STAT);
	
					Iterator<StatisticsReader> statReaderIt = statReaders
							.iterator();
	
					HashMap machineData = null;
					while (statReaderIt.hasNext()) {
						statReader = statReaderIt.next();
	
						machineData = statReader
								.getLifecycleData(machinePaths);
						if (machineData == null) {
							continue;
						}
						report.addMachineLifecycleData(machineData);
					}
				}
				
				report.sort();
			}
			
			return report;
		}catch(Exception e){
			// The stack trace is rendered into a string and appended to the new exception's
			// message, and the exception is also kept as its cause.
			StringWriter errorStringWriter = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(errorStringWriter);
			e.printStackTrace(errorWriter);
			logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED
                    .params(e.getMessage()), e);
			throw new AdminException(strings[23] + errorStringWriter.toString(), e);
		}

	}
	
    /**
     * Returns true if any requested type starts with the usage prefix; one match is enough to read
     * usage statistics.
     */
    private boolean hasUsageStat(Set<String> metricTypes){
    	for(String metricType : metricTypes){
    		if(metricType.startsWith(strings[6])){
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	/**
	 * A per-machine task that never throws: call records any failure in exception and returns
	 * itself, so the collector in updateStatConfig can tell from the future's result which machine
	 * failed. As an inner class, it uses the enclosing manager's logger and update methods.
	 */
	private class StatConfigUpdater implements Callable<StatConfigUpdater> {
		private String machineName;
		private StatConfig statConfig;
		private Exception exception = null;
        private String localHost;
        /**
         * Computed once when the class is initialized and used only as the prefix of the
         * remote-update debug line.
         */
        private static final String debugPrefix;

        static {
            char[] cs = "".toCharArray();
            for (int i = 0; i < cs.length; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 6;
                    break;
                }
                cs[i] = (char) (cs[i] ^ key);
            }
            debugPrefix = new String(cs).intern();
        }
		
		StatConfigUpdater(ServerMachine machine, StatConfig statConfig, String localHost) {
			this.machineName = machine.getMachineName();
			this.statConfig = statConfig;
            this.localHost = localHost;
		}

		public Exception getException(){
			return exception;
		}
		
		@Override
		public StatConfigUpdater call() {
			try {
                // A case-insensitive match against the resolved host name selects the in-process
                // path; every other machine is updated through its admin endpoint.
                if (machineName.equalsIgnoreCase(localHost)) {
                   updateStatConfigLocal(statConfig);
                }else{
                     logger.debug(debugPrefix + machineName);
                    AdminClient client = getAdminClient(machineName);
                    client.updateStatsLocal(statConfig);
                }
			} catch (Exception e) {
                exception = e;
			}
			return this;
		}
	}

	/**
	 * Filled by the static block below; static initialization finishes before any instance field
	 * initializer reads it.
	 */
	private static final String[] strings;

	// string table, each entry XOR-decoded with a five-value rolling key
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] cs = encoded[n].toCharArray();
			for (int i = 0; i < cs.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 90;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 91;
					break;
				}
				cs[i] = (char) (cs[i] ^ key);
			}
			decoded[n] = new String(cs).intern();
		}
		strings = decoded;
	}
}
