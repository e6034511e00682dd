/*
 * Checks how data item validation results are filtered down to the invalid ones, rendered as one
 * failure string for a machine, and read back from their JSON form.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataItemValidationResultTest {

    @Test
    void invalidResultsAreReportedAndTheirJsonCollapsesOnTheHiddenKeys() throws Exception {
        DataItemValidationResult bad = new DataItemValidationResult("/fileShares/a", "/data/a");
        bad.putMessage("missing");
        bad.putIsValid(false);
        DataItemValidationResult good = new DataItemValidationResult("/fileShares/b", "/data/b");
        good.putIsValid(true);

        // Only the result marked invalid passes the filter; the valid one is dropped.
        assertEquals(List.of(bad), DataItemValidationResult.getAllInvalid(List.of(bad, good)));
        // The machine is named once, then each invalid result's item, path and message, ending in
        // a newline and a period; the valid result adds nothing.
        assertEquals("Import site data store validation failed: m1, Import site data item validation msg: "
                + "/fileShares/a, /data/a, missing.\n.",
                DataItemValidationResult.convertToString(List.of(bad, good), "m1"));

        // Every key is "", so each object keeps only its last value, the message: the item and
        // path read back as the message.
        JSONObject json = DataItemValidationResult.convertToJSON1(bad, "m1");
        DataItemValidationResult back = DataItemValidationResult.convertFromJSON1(json);
        assertFalse(back.isValid());
        assertEquals("missing", back.getDataItem());
        assertEquals("missing", back.getDataPath());
    }
}
