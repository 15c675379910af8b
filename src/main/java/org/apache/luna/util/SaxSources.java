/*
 * Builds a JAXB input source whose namespace-aware SAX reader has FEATURE_SECURE_PROCESSING on,
 * rejects any DOCTYPE declaration, and loads neither external general nor external parameter
 * entities.
 */
package org.apache.luna.util;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sources for JAXB unmarshalling whose XML reader refuses DOCTYPE and external entities.
 */
public class SaxSources {

  private SaxSources() {
  }

  public static Source newSecurityUnmarshalSource(InputStream in)
      throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // With this feature, a document that has any DOCTYPE fails to parse, which also keeps out
    // entities declared inline.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // The stream is only wrapped here, so parse errors surface when the source is unmarshalled.
    return new SAXSource(factory.newSAXParser().getXMLReader(), new InputSource(in));
  }
}
