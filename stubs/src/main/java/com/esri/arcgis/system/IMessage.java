// Stand-in for the maker's native SDK: a request or response message with named parameters.
package com.esri.arcgis.system;

import java.io.IOException;

public interface IMessage {

    void readXML(IStream stream) throws IOException;

    void writeXML(IStream stream) throws IOException;

    String getName();

    void setName(String name);

    String getNamespaceURI();

    void setNamespaceURI(String namespaceURI);

    IXMLSerializeData getParameters();
}
