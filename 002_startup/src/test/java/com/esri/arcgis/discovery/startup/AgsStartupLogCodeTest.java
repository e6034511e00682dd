/*
 * Checks one startup log code: its numeric value, and that params fills the bundle message's
 * placeholder with the machine name.
 */
package com.esri.arcgis.discovery.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AgsStartupLogCodeTest {

    @Test
    void messageComesFromTheBundleWithItsParameters() {
        assertEquals(7815, AgsStartupLogCode.EC2_UNGERISTERMACHINE_SUCCEEDED.value());
        assertEquals("Unregistered server machine m1.",
                AgsStartupLogCode.EC2_UNGERISTERMACHINE_SUCCEEDED.params("m1").message());
    }
}
