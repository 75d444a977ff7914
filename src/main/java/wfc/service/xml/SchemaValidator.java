/*
 * Validates an XML stream against a W3C XML Schema read from another stream.
 */
package wfc.service.xml;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import wfc.service.log.Log;

/** 按 XSD 校验 XML. */
public class SchemaValidator {
	/** @return true 校验通过 */
	public static boolean validate(InputStream xml, InputStream xsd) {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			factory.newSchema(new StreamSource(xsd)).newValidator().validate(new StreamSource(xml));
			return true;
		} catch (Exception ex) {
			// Any failure (an unreadable schema, a malformed document or a document that breaks
			// the schema) is logged as a warning and reported as false.
			Log.warn(ex);
			return false;
		}
	}
}
