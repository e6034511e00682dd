/*
 * Checks this package's JSON types and three classes built on them. Nested text parses into
 * JSONObject and JSONArray values, and missing keys or cut-off text raise JSONException.
 * RelationalDatastoreType reads its fields from one key. ErrorReportsCounter sums only numeric
 * counts. DataSources writes its paths but does not read them back from text.
 */
package com.esri.arcgis.discovery.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.logs.ErrorReportsCounter;
import com.esri.arcgis.discovery.admin.services.search.DataSources;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonShapesTest {

    @Test
    void parsedObjectsArraysAndErrorsAreThisPackagesTypes() {
        JSONObject json = new JSONObject("{\"a\":{\"b\":[{\"c\":1}]}}");
        assertTrue(json.getJSONObject("a").getJSONArray("b").get(0) instanceof JSONObject);
        assertEquals(1, json.getJSONObject("a").getJSONArray("b").getJSONObject(0).getInt("c"));
        // getJSONObject throws rather than returning null when the key is absent, and the second
        // case fails because no value follows the colon.
        assertThrows(JSONException.class, () -> json.getJSONObject("missing"));
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":"));
    }

    @Test
    void relationalDatastoreTypeReadsEverythingUnderTheEmptyHiddenKey() {
        // Its keys are hidden strings, all "": info, dialect info and name share one key.
        RelationalDatastoreType type = new RelationalDatastoreType("{\"\":{\"\":{\"\":\"oracle\"}}}");
        assertEquals("oracle", type.getName());
        assertEquals("oracle", type.getId());
        assertNull(type.getUserDefinedProperties());
        assertFalse(type.isValid());
        type.setPath("/types/oracle");
        assertEquals("/types/oracle", type.getPath());
        assertNull(type.getInfo());
    }

    @Test
    void errorReportCountersAddUpOnlyTheCountedMachines() throws Exception {
        // A counter built with a string stands for a machine that gave no count, so it adds
        // nothing: 3 + 4 = 7.
        assertEquals(7, ErrorReportsCounter.getTotalCounter(List.of(new ErrorReportsCounter("m1", 3),
                new ErrorReportsCounter("m2", "unreachable"), new ErrorReportsCounter("m3", 4))));
        // With no counted machine at all the total is -1, not 0, and combinedResult of an empty
        // list is null.
        assertEquals(-1, ErrorReportsCounter.getTotalCounter(List.of(new ErrorReportsCounter("m2", "unreachable"))));
        assertNull(ErrorReportsCounter.combinedResult(List.of()));
    }

    @Test
    void dataSourcesWriteTheirPathsAndReadNoneBackThroughEmptySeparators() throws Exception {
        // toJSON and toArray round-trip the paths in order, unlike fromJSON below.
        JSONObject json = DataSources.toJSON(new DataSources(List.of("/data/a", "/data/b")));
        assertEquals(List.of("/data/a", "/data/b"), DataSources.toArray(json));
        // The list separator and quote are hidden (""): the text splits into single characters,
        // each of which the quote stripping empties.
        assertTrue(DataSources.fromJSON(json.toString()).getDataPaths().isEmpty());
        // An empty path list still writes an array holding one empty string under the empty key.
        assertEquals("{\"\":[\"\"]}", DataSources.toJSON(new DataSources(List.of())).toString());
    }
}
