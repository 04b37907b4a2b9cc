/*
 * Parses XML from a Reader into a DOM Document, with a fresh default factory for each call. The
 * Reader has already decoded the characters, so an encoding declaration in the document does not
 * change how the text is read.
 */
package com.castify.common.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DOMHelper
{
    private DOMHelper()
    {
    }

    /** Namespace-unaware, so XPath without prefixes matches elements of a default namespace. */
    public static Document getDocument(Reader p_Reader) throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(new InputSource(p_Reader));
    }
}
