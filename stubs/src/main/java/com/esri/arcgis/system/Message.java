// Stand-in for the maker's native SDK: a message. It keeps its name, namespace and parameters;
// its stream form belongs to the native engine, so reading or writing it fails plainly.
package com.esri.arcgis.system;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message implements IMessage, IPersistStream {
    private String name;
    private String namespaceURI;
    private final Parameters parameters = new Parameters();

    @Override
    public void readXML(IStream stream) throws IOException {
        throw noEngine();
    }

    @Override
    public void writeXML(IStream stream) throws IOException {
        throw noEngine();
    }

    @Override
    public void load(IStream stream) throws IOException {
        throw noEngine();
    }

    @Override
    public void save(IStream stream, int clearDirty) throws IOException {
        throw noEngine();
    }

    private static IOException noEngine() {
        return new IOException("A message's stream form needs the native engine, which is not here.");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNamespaceURI() {
        return namespaceURI;
    }

    @Override
    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    @Override
    public IXMLSerializeData getParameters() {
        return parameters;
    }

    /**
     * The parameters in the order they were added.
     */
    private static class Parameters implements IXMLSerializeData {
        private final List<String> names = new ArrayList<String>();
        private final List<Object> values = new ArrayList<Object>();

        @Override
        public void addBoolean(String name, boolean value) {
            addObject(name, value);
        }

        @Override
        public void addString(String name, String value) {
            addObject(name, value);
        }

        @Override
        public void addObject(String name, Object value) {
            names.add(name);
            values.add(value);
        }

        @Override
        public int find(String name) {
            return names.indexOf(name);
        }

        @Override
        public String getString(int index) {
            Object value = values.get(index);
            return value == null ? null : value.toString();
        }
    }
}
