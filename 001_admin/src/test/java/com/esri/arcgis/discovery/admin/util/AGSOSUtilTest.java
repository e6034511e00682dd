/*
 * Checks that AGSOSUtil maps paths between Unix and Wine forms in both directions while the drive
 * letter is empty.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AGSOSUtilTest {

    @Test
    void pathsMapBetweenUnixAndWine() {
        // The drive letter is hidden (""), so only the separators change.
        assertEquals("", AGSOSUtil.wineDriveLtr);
        assertEquals("\\srv\\jobs\\j1", AGSOSUtil.unixToWinePath("/srv/jobs/j1"));
        assertEquals("/srv/jobs/j1", AGSOSUtil.wineToUnixPath("\\srv\\jobs\\j1"));
        // toNativePath turns the Wine form back into the Unix one, just as wineToUnixPath does.
        assertEquals("/srv/jobs/j1", AGSOSUtil.toNativePath("\\srv\\jobs\\j1"));
    }
}
