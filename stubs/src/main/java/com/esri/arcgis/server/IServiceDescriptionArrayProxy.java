// Stand-in for the maker's native SDK: a list of service descriptions; it keeps what is added.
package com.esri.arcgis.server;

import java.util.ArrayList;
import java.util.List;

public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray {
    private final List<IServiceDescription3> descriptions = new ArrayList<IServiceDescription3>();

    /**
     * The construction arguments are not used by the stand-in.
     */
    public IServiceDescriptionArrayProxy(String arg1, String arg2, Object arg3) {
    }

    @Override
    public void add(IServiceDescription3 description) {
        descriptions.add(description);
    }
}
