// Stand-in for the maker's native SDK: a stream that messages are read from and written to.
package com.esri.arcgis.system;

public interface IStream {
}
