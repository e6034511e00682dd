// Stand-in for the maker's data-store library: a licensed server and its licence edition. The
// stand-in knows no licence, so there is no edition to name.
package com.esri.sds.core.util;

public class LicensedServer {

    public enum EsriServerLicenseEdition {
    }
}
