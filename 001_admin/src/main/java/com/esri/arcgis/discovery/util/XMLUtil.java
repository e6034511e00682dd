package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML (DOM) helpers.
 */
public class XMLUtil {

    /** A new document holding only its root element. */
    public static Document createNewXMLDocument(String rootName) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(rootName));
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The element's child elements of the given name, in document order. */
    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
                children.add((Element) node);
        }
        return children;
    }

    /** Parses the XML file. */
    public static Document openXMLDocument(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    /** Parses the XML that the stream holds. */
    public static Document openXMLDocument(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    /** Evaluates the XPath expression on the document, for a result of the given type (see XPathConstants). */
    public static Object runXPathQuery(String xpath, Document doc, QName returnType) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc, returnType);
    }

    /** A new element of the document, holding the value as its text when there is one. */
    public static Element createElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        if (value != null)
            element.setTextContent(value);
        return element;
    }

    /** Writes the document to the file as XML. */
    public static void writeXMLDocument(Document doc, String path) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
    }

    /** The document as XML text. */
    public static String xmlDocumentToString(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
