package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XPath expression from a path of element names.
 */
public class XPathQueryBuilder {

    /** Where the path of elements may start. */
    public enum XPathQuerySearchType {
        /** At any depth of the document. */
        ANY_DEPTH
    }

    private final XPathQuerySearchType searchType;
    private final List<String> elements = new ArrayList<String>();

    public XPathQueryBuilder(XPathQuerySearchType searchType) {
        this.searchType = searchType;
    }

    /** Adds the next element of the path. */
    public XPathQueryBuilder addElement(String name) {
        elements.add(name);
        return this;
    }

    public String toXPath() {
        return (searchType == XPathQuerySearchType.ANY_DEPTH ? "//" : "/") + String.join("/", elements);
    }
}
