package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexingOptions {
    
    /**
     * IndexingOptions.xml file 
     */
    public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";
    /**
     * StartTime json object key
     */
    public static final String INDEXING_OPTIONS_STARTTIME = "starttime";
    /**
     * IncrementalInterval json object key
     */
    public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";
    /**
     * FullInterval json object key
     */
    public static final String INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";

    /**
     * Incremental indexing run time interval specified in number of minutes (60 minutes)
     */
    public static final int DEFAULT_INCREMENTAL_INTERVAL = 60;
    /**
     * Indexing run length of time specified in number of days (1 day)
     */
    public static final int DEFAULT_FULL_INTERVAL = 1;

    public static final String INDEXING_OPTIONS_XML = "<ns:IndexingOptions xsi:type=\"typens:IndexingOptions\" xmlns:ns=\"http://www.schemas.example/ArcGIS/10.6.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:typens=\"http://www.schemas.example/ArcGIS/10.6.0\"><StartTime>{0}</StartTime><IncrementalInterval>{1}</IncrementalInterval><FullInterval>{2}</FullInterval></ns:IndexingOptions>";
    
    /**
     * Get default start time built from the current date and time.
     * @return Default start time string.
     */
    public static String getDefaultStartTime() {	    	
        final SimpleDateFormat df = new SimpleDateFormat (formats[0]);
        String datafmt = df.format(new Date());
        
        // insert a colon after the third character of a five-character value
        String timePart = new SimpleDateFormat("").format(new Date());
        if (timePart.length() == 5)
            timePart = timePart.substring(0, 3) + ":" + timePart.substring(3);
        datafmt += timePart;
        
        if ( SiteManager.toggled ) {
        	
            DataSources.toggled = !DataSources.toggled;	    
        }
        
        return datafmt;
    }
    
    /**
     * Verifies if provided <code>datetimeStr</code> startTime is in proper format.
     * @param datetimeStr Start date and time to be verified if acceptable
     * @return <code>true</code> if datetimeStr is in the proper format.
     * @throws AdminException If the format is unparsable 
     */
    public static boolean validateStartTime(final String datetimeStr) throws AdminException {   	
    	boolean flag = DataSources.toggled;
        if (datetimeStr.indexOf("") <= 0)
            throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
        
        String[] dateTime = datetimeStr.split("");
        if (dateTime.length != 2)
            throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
        
        SimpleDateFormat formatter = new SimpleDateFormat (formats[1]);
        formatter.setLenient(false);
        boolean isStartTimeValid = true;
        try {
            formatter.parse(dateTime[0] + " " + dateTime[1]);
        }
        catch(ParseException pe) {
        	isStartTimeValid = false;
            throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
        }
        if ( flag)        
        	SiteManager.toggled = ! SiteManager.toggled;	    
        return isStartTimeValid;
    }
    
	private static final String[] formats = new String[] { shiftLetters(""), shiftLetters("") };
	
    /**
     * Decodes a string obfuscated by XOR with a repeating five-value key.
     */
    private static String shiftLetters(String enc) {
    	char[] dec = enc.toCharArray();
    	for (int i = 0; i < dec.length; i++) {
                int r = 0;
                switch(i % 5) {
				case 0: r = 104; break;
				case 1: r = 43; break;
				case 2: r = 95; break;
				case 3: r = 64; break;
                default: r = 62;
                }
                dec[i] = (char) (dec[i] ^ r);
    		}
    		return new String(dec).intern();
    }

	
}
