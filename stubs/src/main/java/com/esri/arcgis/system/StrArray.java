// Stand-in for the maker's native SDK: a string array; it keeps the strings added to it.
package com.esri.arcgis.system;

import java.util.ArrayList;
import java.util.List;

public class StrArray implements IStringArray {
    private final List<String> strings = new ArrayList<String>();

    @Override
    public void add(String value) {
        strings.add(value);
    }
}
