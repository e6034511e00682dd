// Stand-in for the maker's native SDK: a service description; it keeps the values set on it.
package com.esri.arcgis.server;

public class IServiceDescription3Proxy implements IServiceDescription3 {
    private String name;
    private String type;
    private String parentType;
    private String description;
    private String capabilities;
    private String url;

    /**
     * The construction arguments are not used by the stand-in.
     */
    public IServiceDescription3Proxy(String arg1, String arg2, Object arg3) {
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }
}
