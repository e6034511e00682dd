// Stand-in for the maker's native SDK: the description of one service in a catalog listing.
package com.esri.arcgis.server;

public interface IServiceDescription3 {

    void setName(String name);

    void setType(String type);

    void setParentType(String parentType);

    void setDescription(String description);

    void setCapabilities(String capabilities);

    void setURL(String url);
}
