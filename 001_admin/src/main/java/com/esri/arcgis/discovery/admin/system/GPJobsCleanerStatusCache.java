/*
 * Caches, per job id, the modification time and status code of that job's status file under
 * serviceDir, so a cleaner can tell whether a job has outlived its timeout. The constructor
 * preloads the map from a cache file. getEntry rereads a job's status file when its entry is
 * missing or stale, and store writes the map back in the same line layout the constructor parses.
 * markFailed edits the status file itself, not the map.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class GPJobsCleanerStatusCache {
	
	
	private final File serviceDir;
	/**
	 * Milliseconds; the staleness limit for cached entries and the expiry limit for status codes
	 * 4, 5, 6, 8 and 10.
	 */
	private final long directoryTimeout;
	/**
	 * Milliseconds; the larger of this and directoryTimeout is the expiry limit for codes up to 3,
	 * 7 and 9.
	 */
	private final long serviceTimeout;
	
	public static final int INVALID = -1;
	
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private HashMap<String,StatusEntry> entries;
	private String cacheFile;
	
	public GPJobsCleanerStatusCache(File serviceDir, long directoryTimeout, long serviceTimeout) {
		this.serviceDir = serviceDir;
		this.directoryTimeout = directoryTimeout;
		this.serviceTimeout = serviceTimeout;
		try {
			//load status cache 
			cacheFile = this.serviceDir.getAbsoluteFile()+File.separator+decodedStrings[0];
			entries=new HashMap<String,StatusEntry>();
			if(new File(cacheFile).exists()) {				
	    		String content = FileUtil.readFileAsString(cacheFile);
	    		String lines[] = content.split("\n");
	    		for(String line:lines) {
	    			String fields[] = line.split("");
	    			try {
	    				// Lines that do not split into id, time and status are skipped; a number
	    				// that fails to parse ends loading at that line.
	    				if(fields.length==3){
	    					entries.put(fields[0], new StatusEntry(Long.parseLong(fields[1]), Integer.parseInt(fields[2])));
	    				}					
	    			} catch (Exception ex) {
	    				throw (ex);
	    			}
	    		}					
			}					
		} catch (Exception ex) {
			// Entries parsed before a failure are kept; the map is only created here if the
			// failure came before it, such as with a null serviceDir.
			if(entries==null) {
				entries=new HashMap<String,StatusEntry>();
			}					
		}

				
	}
	
	/**
	 * Writes one line per entry in the layout the constructor reads; any failure is only logged,
	 * so the cache file may not be updated.
	 */
	public void store() {
		try {
			StringBuffer sb = new StringBuffer();
			for(Map.Entry<String, StatusEntry> e:entries.entrySet()) {
				String key=e.getKey();
				StatusEntry value=e.getValue();
				sb.append(key);
				sb.append("");	
				sb.append(value.lastModified);
				sb.append("");
				sb.append(value.status);
				sb.append("\n");
			}
			String content=sb.toString();
			FileUtil.writeStringToFile(cacheFile, content,true);
		} catch (Exception ex) {
			logger.debug(decodedStrings[3]);
			logger.debug(ex);
		}		
	}
	
	/**
	 * With serviceTimeout 3600000 and directoryTimeout 600000, a status-2 job expires after an
	 * hour and a status-5 job after ten minutes. A job without a status file gets status and time
	 * -1, falls in the first group and counts as expired. Codes in neither group keep
	 * Long.MAX_VALUE, so the cutoff is far negative and they never expire.
	 */
	public boolean isJobExpired(String jobId) {
		StatusEntry entry = getEntry(jobId);
		long timeout = Long.MAX_VALUE;
		if (entry.status <= 3 ||
				entry.status == 7 ||
				entry.status == 9) {
			timeout = (this.serviceTimeout>this.directoryTimeout)? this.serviceTimeout : this.directoryTimeout;
			return (entry.lastModified < (System.currentTimeMillis() - timeout));
		}
		if (entry.status == 4 ||
				entry.status == 5 ||
				entry.status == 6 ||
				entry.status == 8 ||
				entry.status == 10) 
			timeout = this.directoryTimeout;
		return (entry.lastModified < (System.currentTimeMillis() - timeout));
	}
	
	public int getStatus(String jobId) {
		return getEntry(jobId).status;
	}
	
	public void markFailed(String jobId) {
		File statusFile = statusFileFor(jobId);
		writeFailedMarker(statusFile);
	}

	public void remove(String jobId) {
		entries.remove(jobId);
	}

	/**
	 * Rereads the status file when the entry is absent or stale. A missing file yields an INVALID
	 * placeholder that is not cached, so each call checks the disk again.
	 */
	private StatusEntry getEntry(String jobId) {
		StatusEntry entry = entries.get(jobId);
		if (entry == null || isStale(entry)) {
			File statusFile = statusFileFor(jobId);
			int status = INVALID;
			long lastModified = INVALID;
			if (statusFile.exists()) {
				lastModified = statusFile.lastModified();
				status = readStatusCode(statusFile);
				entry = new StatusEntry(lastModified, status);
				this.entries.put(jobId, entry);
				return entry;
			}
			entry=new StatusEntry(lastModified, status);
		}
		return entry;
	}

	/**
	 * Judges the file's modification time, not how long the entry has been cached, so an unchanged
	 * old file is reread on every lookup.
	 */
	private boolean isStale(StatusEntry entry) {
		return (entry.lastModified < (System.currentTimeMillis() - this.directoryTimeout) );
	}

	private File statusFileFor(String jobId) {
		return new File(this.serviceDir.getAbsolutePath() + File.separator + jobId + File.separator + decodedStrings[2]);
	}
	
	/**
	 * Takes the file's first character, read in the default charset, as the code; an empty file
	 * gives -1 and a missing one gives 10.
	 */
	private int readStatusCode(File statusFile) {
		int status = 10;
		FileReader reader = null;
		try {
			if (statusFile.exists()) {
				reader = new FileReader(statusFile);
				status = reader.read();
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}
		}
		return status;
	}
	
	/**
	 * Truncates the file and writes the int 5 as four little-endian bytes followed by
	 * decodedStrings[1]. The first byte is 5, so under UTF-8 the file reads back as status 5.
	 */
	private void writeFailedMarker(File statusFile) {
		DataOutputStream out = null;
		try {
			if (statusFile.exists()) {
				FileOutputStream fos = new FileOutputStream(statusFile);
				out = new DataOutputStream(fos);
				ByteBuffer buffer = ByteBuffer.allocate(4);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putInt(5);
				out.write(buffer.array());
				out.writeBytes(decodedStrings[1]);
				out.flush();
			}
		} catch (IOException e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				logger.debug(e.getLocalizedMessage());
			}
		}
	}

	private class StatusEntry {
		
		public final long lastModified;
		public final int status;
		
		public StatusEntry(long lastModified, int status) {
			super();
			this.lastModified = lastModified;
			this.status = status;
		}
		
	}

	
	private static final String EMPTY = "";
	private static final String[] decodedStrings;
		
	static {
		String[] encodedStrings=new String[4];
		encodedStrings[0] = "";
		encodedStrings[1] = "";
		encodedStrings[2] = "";
		encodedStrings[3] = "";
		decodedStrings=new String[encodedStrings.length];
		// each string is masked with a repeating five-value XOR key
		for(int i=0;i<encodedStrings.length;i++){
			char[] pchars = encodedStrings[i].toCharArray();
			for(int j = 0; j < pchars.length; j++) {
				int k;
				switch (j % 5) {
				case 0:
					k=21;
					break;
				case 1:
					k=21;
					break;
				case 2:
					k=38;
					break;
				case 3:
					k=31;
					break;
				default:
					k=63;
					break;
				}
				pchars[j] = (char) (pchars[j] ^ k);
			}
			// The strings are indexed by use: 0 is the cache file name, 1 the text after the
			// failed marker, 2 the status file name and 3 the store failure message.
			decodedStrings[i]=new String(pchars).intern();
		}
	}
	
}
