/*
 * Sends java.util.logging records to the Windows Application event log by running eventcreate once
 * per record; elsewhere publish does nothing, and close and flush hold nothing.
 */
package com.esri.arcgis.discovery.startup;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class EventLogger extends Handler
{
	@Override
	public void close() throws SecurityException
	{
		
	}

	@Override
	public void flush()
	{
		
	}

	@Override
	public void publish(LogRecord record)
	{
		// if running on windows, write to the system event log
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
		{
			try 
			{
				String type = "INFORMATION";
				// SEVERE maps to ERROR, WARNING to WARNING, and every other level, FINE included,
				// to INFORMATION.
				if (record.getLevel() == Level.SEVERE)
					type = "ERROR";
				if (record.getLevel() == Level.WARNING)
					type = "WARNING";
					
				String description = record.getMessage();
				if (record.getThrown() != null)
					description = description + " " + record.getThrown().getMessage();
				
				// Double quotes become single quotes so the text cannot end the quoted /D argument
				// early.
				description = description.replace('"', '\'');
				// The event ID is always 1 and the source is the logger's name.
				String cmd = String.format("eventcreate /T %1$s /ID %2$s /L APPLICATION /SO %3$s /D \"%4$s\"", type, 1, record.getLoggerName(), description);
				java.lang.Runtime.getRuntime().exec(cmd);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

}
