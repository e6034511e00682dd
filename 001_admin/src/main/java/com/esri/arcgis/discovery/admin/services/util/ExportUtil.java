package com.esri.arcgis.discovery.admin.services.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Forms of service data for people to read.
 */
public class ExportUtil {

    /** The date and time in this machine's locale's medium form. */
    public static String getlocalizedDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
    }
}
