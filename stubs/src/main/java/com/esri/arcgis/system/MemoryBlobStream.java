// Stand-in for the maker's native SDK: a memory blob stream; it keeps its bytes and document version.
package com.esri.arcgis.system;

import java.util.Arrays;

public class MemoryBlobStream implements IStream, IMemoryBlobStream2, IDocumentVersion {
    private byte[] bytes = new byte[0];
    private int documentVersion;

    @Override
    public void importFromMemory(byte[] data, int size) {
        bytes = Arrays.copyOf(data, size);
    }

    @Override
    public void getMemory(byte[] buffer, int[] size) {
        if (buffer != null) {
            System.arraycopy(bytes, 0, buffer, 0, Math.min(buffer.length, bytes.length));
        }
        if (size != null) {
            size[0] = bytes.length;
        }
    }

    @Override
    public void setDocumentVersion(int version) {
        documentVersion = version;
    }
}
