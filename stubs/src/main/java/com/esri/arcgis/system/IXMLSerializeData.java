// Stand-in for the maker's native SDK: the named parameters of a message.
package com.esri.arcgis.system;

public interface IXMLSerializeData {

    void addBoolean(String name, boolean value);

    void addString(String name, String value);

    void addObject(String name, Object value);

    /**
     * @return the index of the first parameter of that name, -1 if there is none
     */
    int find(String name);

    String getString(int index);
}
