// Stand-in for the maker's native SDK: a list of strings.
package com.esri.arcgis.system;

public interface IStringArray {

    void add(String value);
}
