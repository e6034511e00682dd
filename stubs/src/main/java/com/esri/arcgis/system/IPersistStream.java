// Stand-in for the maker's native SDK: an object that loads itself from, and saves itself to, a stream.
package com.esri.arcgis.system;

import java.io.IOException;

public interface IPersistStream {

    void load(IStream stream) throws IOException;

    void save(IStream stream, int clearDirty) throws IOException;
}
