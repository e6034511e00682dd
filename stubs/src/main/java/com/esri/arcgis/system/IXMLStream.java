// Stand-in for the maker's native SDK: a stream that holds XML text.
package com.esri.arcgis.system;

public interface IXMLStream {

    void loadFromString(String xml);

    String saveToString();
}
