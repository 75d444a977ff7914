/*
 * Generates a template description from an HTML page found in a folder, and a validating XSD from
 * a parsed description, checking the generated XML by substring.
 */
package wfc.facility.eform4.eform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.service.util.StreamHelper;

/** Job 9: the generators of the description and the XSD. */
public class EFormUtilTest extends EFormTestSupport {

	@Test
	public void generatesTheDescriptionAndItsXsd() throws Exception {
		// The upper-case .HTML extension must still be found as the page.
		File page = new File(root, "form.HTML");
		FileOutputStream os = new FileOutputStream(page);
		// Adds fields whose names, item[] and 2 nd, are not valid XML element names. The
		// description must still come out with the other fields.
		os.write(PAGE.replace("<form>", "<form><input name=\"item[]\"><textarea name=\"2 nd\"></textarea>").getBytes("UTF-8"));
		os.close();
		String xml = text(EFormUtil.autoGenerateEFormDescXML(root.getPath()));
		assertTrue(xml, xml.indexOf("<eform_name>Leave</eform_name>") >= 0);
		assertTrue(xml.indexOf("<filename>form.HTML</filename>") >= 0);
		assertTrue(xml.indexOf("maxlength=\"5\"") >= 0);
		assertTrue(xml.indexOf("<enum>m</enum><enum>f</enum>") >= 0);
		assertTrue(xml.indexOf("<enum>a</enum><enum>b</enum>") >= 0);
		// The submit button ok gets no element.
		assertTrue(xml.indexOf("<ok") < 0);

		EFormDesc desc = new EFormDesc(new ByteArrayInputStream(TRIP_DESC.getBytes("UTF-8")));
		String xsd = text(EFormUtil.autoGenerateEFormValidateXSD(desc));
		// Fields sharing the groupname stop become one xs:group in description order, referenced
		// without an upper bound.
		assertTrue(xsd, xsd.indexOf("<xs:group name=\"stop\"><xs:sequence><xs:element ref=\"city\"/><xs:element ref=\"days\"/>") >= 0);
		assertTrue(xsd.indexOf("<xs:group maxOccurs=\"unbounded\" ref=\"stop\"/>") >= 0);
		// note's maxoccurs of 2 carries over, the required title gets its own simple type, and the
		// integer type of days maps to xs:integer.
		assertTrue(xsd.indexOf("<xs:element maxOccurs=\"2\" ref=\"note\"/>") >= 0);
		assertTrue(xsd.indexOf("<xs:element name=\"title\"><xs:simpleType>") >= 0);
		assertTrue(xsd.indexOf("<xs:restriction base=\"xs:integer\"/>") >= 0);
	}

	@Test
	public void aFolderWithoutPageGivesNoDescription() throws Exception {
		new File(root, "notes.txt").createNewFile();
		// A folder holding only a non-HTML file gives null instead of a description.
		assertNull(EFormUtil.autoGenerateEFormDescXML(root.getPath()));
	}

	private static String text(InputStream is) throws Exception {
		return new String(StreamHelper.toByteArray(is), "UTF-8");
	}
}
