/*
 * Routes log and debug calls to the platform admin logger or to a java.util.logging logger, chosen
 * by comparing the application-mode string by reference with entries of configStrings. The
 * constructor decides which logger to create. Each method writes to the admin logger when the mode
 * matches one entry and then, if logFlag is 0, stops; otherwise it goes on to write to the Java
 * logger when the mode matches another entry. Platform levels are converted by toJavaLevel.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

public class CustomLogger {
	private static final String[] configStrings;
	public static final String SERVER = "";
	public static final String PORTAL = "";
	public static final String APPLICATION_MODE = "";
    private Logger adminLogger = null;
    private java.util.logging.Logger javaLogger = null; 
    /**
     * This initializer runs before any constructor body, which then overwrites the field with
     * appMode.
     */
    private String applicationMode = configStrings[8];
    /**
     * Static, so it is shared by every instance. At 0, a call that reached the admin logger ends
     * there; any other value lets it go on to the Java-logger check.
     */
    public static int logFlag = 0;
    
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        configStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            configStrings[i] = decode(encoded[i]);
        }
	}

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0 : key = 51; break;
                case 1 : key = 43; break;
                case 2 : key = 33; break;
                case 3 : key = 17; break;
                default : key = 10; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
	
	public CustomLogger() {
	    // The no-argument form uses configStrings[4] as the mode.
	    this(CustomLogger.configStrings[4]);
	}
	public CustomLogger(String appMode) {
	    applicationMode = appMode;
	    // == compares references. It matches only when appMode is the very same interned instance,
	    // as decode produces for equal text.
	    if (applicationMode == CustomLogger.configStrings[10]) {
	        // The admin logger is built from the default log home, the etc directory with false,
	        // and the default stats directory.
	        adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
                    PathFinder.getEtcDir(false), 
                    PathFinder.getDefaultStatsDir());
	        // With logFlag 0 the constructor returns here, so no Java logger is created in the
	        // same call.
	        if (logFlag == 0) return;
        }
	    if (applicationMode == CustomLogger.configStrings[7]) {
	        javaLogger = java.util.logging.Logger.getLogger(CustomLogger.configStrings[9]);
	    }
    }
	
	public void log(Level level, LogCode logCode)
    {
	    // Delegates with an empty message, so Java output is the code's message followed by a
	    // single space.
	    log(level, logCode, "");
    }
    
	public void log(Level level, LogCode logCode, String message) {
		if (applicationMode == CustomLogger.configStrings[2]) {
			// The message goes to the admin logger as a one-element array.
			adminLogger.log(level, logCode, new String[]{message});
	        if (logFlag == 0) return;
		}
        if (applicationMode == CustomLogger.configStrings[3])
        {
            // The Java message is the log code's message, a space, then the text; for example,
            // code message "A" and text "b" give "A b".
            javaLogger.log(toJavaLevel(level), logCode.message() + " " + message);
        }
    }
	
	public void log(Level level, LogCode logCode, Throwable exception) {
		if (applicationMode == CustomLogger.configStrings[0]) {
			adminLogger.log(level, logCode, exception);
	        if (logFlag == 0) return;
		}
		if (applicationMode == CustomLogger.configStrings[1])
        {
            // Only the exception's message text is written, without its stack trace.
            javaLogger.log(toJavaLevel(level), logCode.message() + " " + exception.getMessage());
        }
    }
    
    public void debug(String message)
    {
        if (applicationMode == CustomLogger.configStrings[11]) {
        	adminLogger.debug(message);
	        if (logFlag == 0) return;
        }
        if (applicationMode == CustomLogger.configStrings[12]) {
        	// Debug text goes to the Java logger at FINEST.
        	javaLogger.finest(message);
        }
    }
    
    public void debug(Throwable exception)
    {
        if (applicationMode == CustomLogger.configStrings[6]) {
        	adminLogger.debug(exception);
	        if (logFlag == 0) return;
        }
        if (applicationMode == CustomLogger.configStrings[5]) {
        	// Only the exception's localized message is logged.
        	javaLogger.finest(exception.getLocalizedMessage());
        }
    }
    
    private java.util.logging.Level toJavaLevel(Level loggerLevel)
    {
        // VERBOSE maps to FINER and DEBUG to FINEST. Any value not listed falls to OFF.
        switch (loggerLevel)
        {
            case OFF:
                return java.util.logging.Level.OFF;
            case SEVERE:
                return java.util.logging.Level.SEVERE;
            case WARNING:
                return java.util.logging.Level.WARNING;
            case INFO:
                return java.util.logging.Level.INFO;
            case FINE:
                return java.util.logging.Level.FINE;
            case VERBOSE:
                return java.util.logging.Level.FINER;
            case DEBUG:
                return java.util.logging.Level.FINEST;
            default:
                return java.util.logging.Level.OFF;
        }
    }
}
