/*
 * Reinitializes the SOAP handler cache on server machines by posting an admin token to each
 * machine's admin URL. clearSoapCache builds one task for every registered machine, while
 * clearSoapCacheLocal builds one for the machine registered under the local fully qualified host
 * name. Both run their tasks through CallableUtil with a 180-second timeout, then log a single
 * warning that gathers failures not involving an IOException, or a debug entry on success. Each
 * task retries once on the complement URL from HttpUtil. If that retry also fails with an
 * IOException, the task flags a remote host for synchronization and logs a warning instead of
 * failing.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {
	/**
	 * Timeout handed to CallableUtil.execute for the whole batch of tasks, counted in seconds.
	 */
	private static final long timeoutSeconds = 180;
	public static final String SERVICES_DIRECTORY_ENABLE_KEY = "";
	/**
	 * Replacement strings for admin URLs, decoded once when the class initializes. clearSoapCache
	 * uses entries 0 to 2 and clearSoapCacheLocal uses entries 3 to 5.
	 */
	private static final String[] urlTokens = new String[]{
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	// strings are stored XOR-encoded and decoded when the class is loaded
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each char is XORed with a key picked by its position modulo 5, so positions 0 and 5
		// share the first key. XOR is its own inverse, so the same routine both encodes and
		// decodes.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	
	/**
	 * this method clears the SOAP Handler cache on all available nodes
	 */
	public static void clearSoapCache() {
		// Holds only failures that do not involve an IOException, because unreachable hosts are
		// already handled inside each task.
		StringBuffer errorMessages = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager=siteManager.getServerMachineManager();			

			ServerMachine[] serverMachines=serverMachineManager.getAllServerMachines();
			// With no machines the method returns before generating a token and logs nothing at
			// all.
			if (serverMachines.length <= 0){
				return;
			}
			
			// One token is generated up front and shared by every task.
			String adminToken=AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore());
			List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
			
			for(ServerMachine serverMachine:serverMachines){	
				// Order matters: the first pair is swapped in before the machine name replaces
				// entry 0, so the second replace sees the already rewritten URL.
				String adminUrl=serverMachine.getAdminURL().replace(urlTokens[1], urlTokens[2]);
				adminUrl=adminUrl.replace(urlTokens[0], serverMachine.getMachineName());
				callables.add(new SoapCacheTask(adminUrl,null,adminToken));
			}
			
			if (!callables.isEmpty()) {				
				List<Future<Void>> futures = CallableUtil.execute(callables, timeoutSeconds,
						TimeUnit.SECONDS);
				// Futures are read in order. A task that threw surfaces here through get(), and
				// IOException-related failures are dropped from the summary.
				for (Future<Void> future : futures) {
					try {
						future.get();
					} catch (Exception e) {
						if(!ExceptionUtil.contains(e, IOException.class)){
							errorMessages.append(e.getLocalizedMessage()+"\n");
						}
					}
				}
			}			
		} catch (Exception e) {
			// A failure during setup, such as the site lookup, token generation or execution, is
			// logged and returns early, so neither summary log below is written.
			logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,e);
			return;
		}
		
		if (errorMessages.length() > 0) {
			logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,new String[]{errorMessages.toString()});
		} else {
			logger.log(Level.DEBUG,AgsadminLogCode.SOAP_HANDLER_REINITIALIZED,new String[0]);
		}
}
	
	/**
	 * this method clears the SOAP Handler cache locally
	 * @throws Exception
	 */
	public static void clearSoapCacheLocal() throws Exception {
		StringBuffer errorMessages = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore configStore = siteManager.getConfigStore();
			// The machine is found by the fully qualified local host name, and the token comes
			// from the same site config store.
			ServerMachine serverMachine=siteManager.getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost());
			String adminToken=AdminTokenUtil.generateAdminToken(configStore);
			List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
			
				// Same rewriting as clearSoapCache, but with the second set of replacement
				// strings.
				String adminUrl=serverMachine.getAdminURL().replace(urlTokens[3], urlTokens[4]);
				adminUrl=adminUrl.replace(urlTokens[5], serverMachine.getMachineName());
				callables.add(new SoapCacheTask(adminUrl,null,adminToken));
			
			// Exactly one task is queued here, so this check and loop handle that single future.
			if (!callables.isEmpty()) {
				List<Future<Void>> futures = CallableUtil.execute(callables, timeoutSeconds,
						TimeUnit.SECONDS);
				for (Future<Void> future : futures) {
					try {
						future.get();
					} catch (Exception e) {
						if(!ExceptionUtil.contains(e, IOException.class)){
							errorMessages.append(e.getLocalizedMessage()+"\n");
						}
					}
				}
			}			
		} catch (Exception e) {
			// Although the method declares Exception, failures here are logged and swallowed, not
			// rethrown.
			logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,e);
			return;
		}
		
		if (errorMessages.length() > 0) {
			logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,new String[]{errorMessages.toString()});
		} else {
			logger.log(Level.DEBUG,AgsadminLogCode.SOAP_HANDLER_REINITIALIZED,new String[0]);
		}
}	
	
	/**
	 * Callable that posts the token, plus any extra parameters, to one admin URL. On failure it
	 * falls back to the complement URL.
	 */
	private static class SoapCacheTask implements Callable<Void> {
		private static final String lookupKey = decodeString("");
		private String adminToken=null;
		
		/**
		 * May be null. Both callers in this class pass null, so usually only the token is posted.
		 */
		Map<String, String> requestParams=null;
		String adminUrl;
		
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		
		/**
		 * Entry 5 is the form key for the token, entry 0 prefixes the synchronization reason, and
		 * the others build debug messages.
		 */
		private static final String[] lookupStrings = new String[]{
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString(""),
				decodeString("")
		};

		// strings are stored XOR-encoded and decoded when the class is loaded
		private static String decodeString(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 75;
						break;
					case 1:
						key = 96;
						break;
					case 2:
						key = 102;
						break;
					case 3:
						key = 17;
						break;
					default:
						key = 37;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
		
		public SoapCacheTask(String adminUrl,Map<String, String> requestParams,String adminToken){
			this.adminToken = adminToken;
			this.requestParams = requestParams;
			this.adminUrl = adminUrl;
		}
		
		@Override
        public Void call() throws Exception{
		    Map<String,String> postMap = new HashMap<String,String>();
		    try{
        	    // The token goes in first, so a requestParams entry with the same key would
        	    // replace it.
        	    postMap.put(lookupStrings[5], adminToken);
        	    if (requestParams!=null && requestParams.size()>0){
        	    	postMap.putAll(requestParams);
        	    }

    		    try{
    		    	HttpUtil.postPropsToURL(adminUrl, postMap,null,null);	
    		    } catch (Exception e){
    		    	logger.debug(lookupStrings[6]+adminUrl+""); //debug only log entry
			    	// After the first post fails, the complement URL from HttpUtil is tried with
			    	// the same form data. The first exception is only logged.
			    	String localAdminUrlComplement=HttpUtil.getAdminUrlComplement(adminUrl);
        			try{
        				logger.debug(lookupStrings[4]+localAdminUrlComplement+""); //debug only log entry
      				  	HttpUtil.postPropsToURL(localAdminUrlComplement, postMap,null,null);
      				} catch (Exception innerEx){
      					// Only the failure of the second attempt decides the outcome.
      					handleUnreachableHost(innerEx, localAdminUrlComplement);
      				}
    		    }
		    } catch (Exception e){
		    	// Rethrown unchanged, so the caller sees the exception through Future.get().
		    	throw e;
		    }
		    return null;
		}

		private void handleUnreachableHost(Exception e, String adminUrl) throws Exception{
			// Only failures involving an IOException count as an unreachable host. Anything else
			// is rethrown and reported in the caller's summary.
			if (ExceptionUtil.contains(e, IOException.class)){
				SiteManager siteManager = SiteManager.getInstance();
				ServerMachineManager serverMachineManager=siteManager.getServerMachineManager();
				String unreachableHost=HttpUtil.getHost(adminUrl);
				
				// A remote host is flagged for synchronization, with the exception message as the
				// reason. The local host only gets a debug entry.
				if (!AGSIPUtil.isHostIdentical(unreachableHost, AGSIPUtil.getFQLocalHost())){
					serverMachineManager.setSynchronizeFlag(true, unreachableHost, lookupStrings[0]+e.getMessage());
				} else {
		    	   logger.debug(lookupStrings[1]+unreachableHost+lookupStrings[3]); //debug only log entry
				}
				logger.debug(e);
				logger.debug(lookupStrings[2]+adminUrl+""); //debug only log entry
				// The warning is logged whether or not the host is local.
				logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(unreachableHost), new String[0]);
			} else {
				throw e;
			}
		}
	}	
}
