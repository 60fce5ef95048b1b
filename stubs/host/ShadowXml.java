/*
 * Stand-in for a part of the device: Android parses XML with the native Expat library, which
 * Robolectric (the host here) does not have. This shadow serves android.util.Xml.parse(String,
 * ContentHandler) with the JDK's namespace-aware SAX parser; robolectric.properties installs it.
 */
package host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance(
					"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			// Other failures become a SAXException here, while Android's Xml.parse turns an
			// IOException into an AssertionError.
			throw new SAXException(e);
		}
	}
}
