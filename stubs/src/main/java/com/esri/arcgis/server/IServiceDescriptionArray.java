// Stand-in for the maker's native SDK: a list of service descriptions.
package com.esri.arcgis.server;

public interface IServiceDescriptionArray {

    void add(IServiceDescription3 description);
}
