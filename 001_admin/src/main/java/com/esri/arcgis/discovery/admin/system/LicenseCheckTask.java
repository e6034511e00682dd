/*
 * Runnable that runs the license manager's license check. When the check throws AdminException,
 * run logs the prefixed message and the exception at debug level through that manager's logger
 * instead of letting it escape. Other exceptions still propagate.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class LicenseCheckTask implements Runnable {
	
	final LicenseManager licenseManager;
	LicenseCheckTask(LicenseManager licenseManager) {
		this.licenseManager=licenseManager;
	}	
	@Override
	public void run() {
		try {
			licenseManager.checkLicense();
		} catch (AdminException ex) {
			licenseManager.logger.debug(logPrefix+ex.getLocalizedMessage());
			licenseManager.logger.debug(ex);
		}
	}
	private static final String logPrefix;
	static {
		char[] pchars = "".toCharArray();
		// the string is masked with a repeating five-value XOR key
		for(int j = 0; j < pchars.length; j++) {
			int k;
			switch (j % 5) {
			case 0:
				k=20;
				break;
			case 1:
				k=123;
				break;
			case 2:
				k=55;
				break;
			case 3:
				k=93;
				break;
			default:
				k=111;
				break;
			}
			pchars[j] = (char) (pchars[j] ^ k);
		}
		logPrefix=new String(pchars).intern();
	}	

}
