/*
 * File filter used only for its side effect: accept deletes orphaned suffixed files and always
 * returns false, so a listing through it returns nothing.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class OrphanFileFilter implements FileFilter {
	
	final ServerDirectoryCleaner cleaner;
	OrphanFileFilter(ServerDirectoryCleaner cleaner) {
		this.cleaner = cleaner;
	}	
    @Override
    public boolean accept(File file) {
	    String fileName = file.getName();
    	// Only names ending with fileNameParts[1] are considered; all other files are left
    	// untouched.
    	if (fileName.endsWith(fileNameParts[1])) {
    		// delete the file when its counterpart without the suffix no longer exists
    		int index = fileName.indexOf(fileNameParts[0]);
    		// The name must contain fileNameParts[0]. The counterpart's name is everything before
    		// its first occurrence, and it is looked up in the same directory.
    		String countFileName= fileName.substring(0, index);
    		File countFile = new File(file.getParentFile().getAbsolutePath()+File.separator+countFileName);
    		if (!countFile.exists()) {
    			file.delete();
    		}
    	}
    	return false;
    }
    
	private static final String[] fileNameParts;
	static {
		String[] encodedStrings=new String[2];
		encodedStrings[0] = "";
		encodedStrings[1] = "";
		fileNameParts=new String[encodedStrings.length];
		// each string is masked with a repeating five-value XOR key
		for(int i=0;i<encodedStrings.length;i++){
			char[] pchars = encodedStrings[i].toCharArray();
			for(int j = 0; j < pchars.length; j++) {
				int k;
				switch (j % 5) {
				case 0:
					k=80;
					break;
				case 1:
					k=111;
					break;
				case 2:
					k=64;
					break;
				case 3:
					k=87;
					break;
				default:
					k=97;
					break;
				}
				pchars[j] = (char) (pchars[j] ^ k);
			}
			fileNameParts[i]=new String(pchars).intern();
		}
	}
	
}
