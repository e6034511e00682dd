// Stand-in for the maker's native SDK: the licence check-out. It grants no licence.
package com.esri.arcgis.system;

public class AoInitialize {

    /**
     * Checks out no licence: there is none to be had here.
     *
     * @return whether a licence was granted; always false
     */
    public boolean initialize(int productCode) {
        return false;
    }
}
