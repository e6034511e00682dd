package com.esri.arcgis.discovery.admin.services.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import org.junit.jupiter.api.Test;

class IndexingOptionsTest {

    @Test
    void startTimesWithHiddenPatterns() {
        // Both date patterns are hidden (""): the default start time is empty, and the date-time
        // separator ("") is found at the start of any text, which is refused.
        assertEquals("", IndexingOptions.getDefaultStartTime());
        AdminException e = assertThrows(AdminException.class, () -> IndexingOptions.validateStartTime("2020-01-01 10:00"));
        assertEquals(AgsadminLogCode.INVALID_START_TIME_FORMAT.message(), e.getMessage());
    }
}
