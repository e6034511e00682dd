/*
 * File filter that rejects regular files whose name equals excludedNames[1] or ends with
 * excludedNames[0], and accepts everything else.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class SkipFileFilter implements FileFilter  {
	
	final SystemManager manager;
	SkipFileFilter(SystemManager manager) {
		this.manager = manager;
	}
	
	@Override
	public boolean accept(File pathname) {
		// The isFile check comes first, so a directory with an excluded name still passes, as does
		// a path that does not exist.
		if (pathname.isFile() &&
			(pathname.getName().equals(excludedNames[1]) || pathname.getName().endsWith(excludedNames[0])))
			return false;
		return true;
	}

	private static final String[] excludedNames;
	static {
		String[] encodedStrings=new String[2];
		encodedStrings[0] = "";
		encodedStrings[1] = "";
		excludedNames=new String[encodedStrings.length];
		// each string is masked with a repeating five-value XOR key
		for(int i=0;i<encodedStrings.length;i++){
			char[] pchars = encodedStrings[i].toCharArray();
			for(int j = 0; j < pchars.length; j++) {
				int k;
				switch (j % 5) {
				case 0:
					k=58;
					break;
				case 1:
					k=108;
					break;
				case 2:
					k=14;
					break;
				case 3:
					k=71;
					break;
				default:
					k=28;
					break;
				}
				pchars[j] = (char) (pchars[j] ^ k);
			}
			excludedNames[i]=new String(pchars).intern();
		}
	}
	
}
