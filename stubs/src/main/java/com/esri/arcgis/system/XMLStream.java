// Stand-in for the maker's native SDK: an XML stream; it keeps the string put in it.
package com.esri.arcgis.system;

public class XMLStream implements IXMLStream, IStream {
    private String xml;

    @Override
    public void loadFromString(String xml) {
        this.xml = xml;
    }

    @Override
    public String saveToString() {
        return xml;
    }
}
