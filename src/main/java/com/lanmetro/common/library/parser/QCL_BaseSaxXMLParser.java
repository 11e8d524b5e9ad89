package com.lanmetro.common.library.parser;

/**
 * Callbacks of a SAX read of an XML document. value is "" on a start tag and the element's
 * text (trimmed) on its end tag.
 */
public interface QCL_BaseSaxXMLParser {

    void parserStartElement(String uri, String localName, String qName, String value);

    void parserEndElement(String uri, String localName, String qName, String value);
}
