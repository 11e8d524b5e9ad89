package com.lanmetro.common.library.parser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a namespace-aware SAX parse and hands each element to a QCL_BaseSaxXMLParser.
 */
public class QCL_SaxXMLParseHelper {

    public static void parse(String xml, QCL_BaseSaxXMLParser parser) throws Exception {
        parse(new InputSource(new StringReader(xml)), parser);
    }

    public static void parse(InputStream in, QCL_BaseSaxXMLParser parser) throws Exception {
        parse(new InputSource(in), parser);
    }

    private static void parse(InputSource source, final QCL_BaseSaxXMLParser parser) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(source, new DefaultHandler() {
            private final StringBuilder mText = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                mText.setLength(0);
                parser.parserStartElement(uri, localName, qName, "");
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                mText.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                parser.parserEndElement(uri, localName, qName, mText.toString().trim());
                mText.setLength(0);
            }
        });
    }
}
