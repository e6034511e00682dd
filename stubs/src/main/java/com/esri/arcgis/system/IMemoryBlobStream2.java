// Stand-in for the maker's native SDK: a stream held in memory as bytes.
package com.esri.arcgis.system;

public interface IMemoryBlobStream2 {

    /**
     * Takes the first {@code size} bytes of {@code data}.
     */
    void importFromMemory(byte[] data, int size);

    /**
     * Copies the bytes into {@code buffer} and their count into {@code size[0]}; an out-parameter
     * that is null receives nothing.
     */
    void getMemory(byte[] buffer, int[] size);
}
