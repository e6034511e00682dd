// Stand-in for the maker's native SDK: the document version a stream is written for.
package com.esri.arcgis.system;

public interface IDocumentVersion {

    void setDocumentVersion(int version);
}
