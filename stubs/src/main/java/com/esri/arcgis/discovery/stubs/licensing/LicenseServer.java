// Stand-in for the licence server that grants this program its licence. It holds no licence and
// always refuses.
package com.esri.arcgis.discovery.stubs.licensing;

public class LicenseServer {

    /**
     * Asks for this machine's licence.
     *
     * @return the licence granted, or null when it is refused: always null
     */
    public String getLicense() {
        return null;
    }
}
