package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashSet;

/**
 * Implements a whitelist in which only certain file extensions are allowed (all
 * others denied).  Supports additions of allowed file extensions to override
 * the default set. 
 *
 */
public class FileExtensionWhitelist
{
	
	/**
	 * The set of extensions that are allowed by default.
	 */
	private HashSet<String> allowedExtensions;
	/**
	 * The name of the system property, if it exists, that contains the set
	 * of file extensions that are allowed by an override to the default list.
	 */
	private String systemPropertyName;
	
	/**
	 * Creates a whitelist.
	 * 
	 * @param defaultAllowedExtensions
	 * @param systemPropertyName
	 * 
	 */
	public FileExtensionWhitelist(String defaultAllowedExtensions, String systemPropertyName)
	{
		allowedExtensions = parseExtensions(defaultAllowedExtensions);
		this.systemPropertyName = systemPropertyName;
	}
	
	/**
	 * This method throws an exception if the given input filename is
	 * not a valid file name in the whitelist. Allowed extensions are
	 * obtained from the system property if provided, or from 
	 * defaultAllowedExtensions if no system property is present.
	 * 
	 * @param fileName
	 * @throws AdminException
	 */
	public void assertValidExtension(String fileName) throws AdminException{
		int pos = fileName.lastIndexOf('.');
		String errorMsgForValidExt = AgsadminLogCode.ITEMS_BLOCKED_BY_ADMIN.message();
		
		if(pos < 0 || pos == fileName.length()-1){
			throw new AdminException(errorMsgForValidExt);
		}
		String ext = fileName.substring(pos+1);
		HashSet<String> allowExtList = FileExtensionWhitelist.getExtListFromSystem(systemPropertyName, allowedExtensions);
		if(allowExtList.contains(ext.toLowerCase())) {
			return;
		}
		throw new AdminException(errorMsgForValidExt);
	}
	
	/**
	 * This method check if a system property is configured; if so then it
	 * extracts a list of file extensions from this system property
	 * and returns this list as return value in place of defaultList in the
	 * return value. If no system property is found, then defaultList is
	 * returned as the List.
	 * @param systemPropertyName
	 * @param defaultList
	 * @return allowExtList
	 * @throws AdminException
	 */
	public static HashSet<String> getExtListFromSystem(String systemPropertyName, HashSet<String> defaultList) throws AdminException{
		SystemProperties sysProps = SiteManager.getInstance().getSystemManager().getProperties();
		
		try{
			if(sysProps != null){
				if(sysProps.has(systemPropertyName)){
					return parseExtensions(sysProps.getString(systemPropertyName));
				}
			}
		}catch(AdminException ae){
			throw ae;
		}
		
		return defaultList;
	}
	
	/**
	 * Parses a string of comma separated extensions to a set of trimmed,
	 * lower-case Strings.
	 * @param extensions
	 * @return
	 */
	private static HashSet<String> parseExtensions(String extensions)
	{
		HashSet<String> extList = new HashSet<String>();

		if (extensions != null)
		{
			String[] extArray = extensions.split(",");
			for (String e : extArray)
				if (!e.equals("")){
					extList.add(e.trim().toLowerCase());
				}
		}

		return extList;
	}
}
