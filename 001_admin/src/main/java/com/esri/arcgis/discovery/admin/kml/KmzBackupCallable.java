/*
 * Wraps a KmzBackupTask as one retry step: each call repeats the task's backup store write and
 * reports success as true and any exception as false.
 */
package com.esri.arcgis.discovery.admin.kml;

import java.util.concurrent.Callable;

class KmzBackupCallable implements Callable<Boolean> {
	
	final KmzBackupTask task;
	
	KmzBackupCallable( KmzBackupTask task) {
		
		this.task = task;
	}

	@Override
	public Boolean call() throws Exception {
		
		try {
			
			task.manager.configStore.putKmzBackup( task.kmzItemName, task.pathToKmz);
			
			return true;
		} catch( Exception e) {

			return false;
		}
	}
}
