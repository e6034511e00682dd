/*
 * Backs up a KMZ file into the config store under its item name, and falls back to bounded retries
 * when the first write fails. KmlContentManager submits it as a task. Call writes through the
 * manager's configStore and logs through its logger, so the manager must be initialized before the
 * task runs. After a first failure it hands a KmzBackupCallable built over itself to
 * CallableUtil.retryUntil, which repeats the same store write. Store failures are logged, not
 * rethrown, and call returns null on every path.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class KmzBackupTask implements Callable {

	final String pathToKmz;
	final String kmzItemName;
	final KmlContentManager manager;
	
	/* Decoded string table. */
	private static final String[] LITERALS;
	
	static {
		// Fills the four LITERALS slots in order 0, 1, 2, 3 as state steps from -1 up to 2. The
		// labelled loop exits, and the array is published, only after slot 3 is written.
		String[] decoded = new String[4];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int state = -1;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int skipDecode;
			if (length == 1) {
				skipDecode = 0;
			} else {
				skipDecode = 1;
			}
			while (true) {
				if (skipDecode == 0) {
					char[] work = buffer;
					int at = position;
					while (true) {
						char ch = work[at];
						int key;
						switch (position % 5) {
							case 0:
								key = 32;
								break;
							case 1:
								key = 40;
								break;
							case 2:
								key = 102;
								break;
							case 3:
								key = 120;
								break;
							default:
								key = 124;
								break;
						}
						work[at] = (char) (ch ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					skipDecode = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (currentState) {
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							state = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							state = 2;
							continue decode;
						case 2:
							target[index] = value;
							LITERALS = decoded;
							break decode;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				skipDecode = 0;
			}
		}
	}

	KmzBackupTask( KmlContentManager manager, String pathToKmz, String kmzItemName) {
		
		this.manager = manager;
		this.pathToKmz = pathToKmz;
		this.kmzItemName = kmzItemName;
	}
	
	@Override
	public Object call() throws Exception {
		
		// The first attempt runs directly, and retries start only if it throws.
		try {
			
			manager.logger.debug( LITERALS[ 3] + pathToKmz + LITERALS[ 1]);
			manager.configStore.putKmzBackup( kmzItemName, pathToKmz);
			manager.logger.log( Level.VERBOSE, AgsadminLogCode.KMZ_BACKUP_SUCCESS.params( pathToKmz), new String[ 0]);
		} catch( Exception e) {
			
			manager.logger.debug( e);
			manager.logger.log( Level.WARNING, AgsadminLogCode.KMZ_BACKUP_FAILED_RETRYING.params( pathToKmz), new String[ 0]);
			
			// Passed to retryUntil as the attempt limit and the wait between attempts.
			int maxTimes = 10;
			int waitTime = 1000;
			
			try {
				
				// Each retry runs the same putKmzBackup call through KmzBackupCallable, which
				// turns an exception into false. If retryUntil itself throws, the backup is logged
				// as failed after retries.
				CallableUtil.retryUntil( maxTimes, waitTime, LITERALS[ 2] + pathToKmz + LITERALS[ 0],
																		new KmzBackupCallable( KmzBackupTask.this));
				manager.logger.log( Level.WARNING, AgsadminLogCode.KMZ_BACKUP_SUCCESS_AFTER_RETRIES.params( pathToKmz), new String[ 0]);
			} catch( Exception ex) {
				
				manager.logger.debug( ex);
				manager.logger.log( Level.SEVERE, AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params( pathToKmz), new String[ 0]);
			}
		}
		
		return null;
	}
}
