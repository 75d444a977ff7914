/*
 * Round-trips a trip record through its XML forms. The internal XML keeps the op and groupname
 * attributes, and the standard XML drops both. Reading the internal XML back restores the name,
 * version, data id, values holding XML special characters, and attachment fields.
 */
package wfc.facility.eform4.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormManager;
import wfc.service.util.StreamHelper;

/** Job 8: the record's XML forms. */
public class EFormDataTest extends EFormTestSupport {

	@Test
	public void writesAndReadsTheRecordXml() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.trip", 1, tripZip());
		EFormData data = eForm.getEFormData(null);
		data.eFormDataID = "r1";
		set(data, "city", "Rome <&>");
		// op is set to 2 so that the attribute shows up in the internal XML next to the group
		// name.
		data.getEFormDataItem("city")[0].op = 2;
		data.attachmentMap.put("ticket", new EFormDataAttachment("ticket", "c1", "t.pdf", 12, 1));

		String xml = data.toXMLString();
		assertTrue(xml, xml.indexOf("<city groupname=\"stop\" op=\"2\">") >= 0);
		String standard = new String(StreamHelper.toByteArray(data.toStandardXMLStream()), "UTF-8");
		assertFalse(standard, standard.indexOf("op=") >= 0 || standard.indexOf("groupname") >= 0);

		EFormData read = new EFormData(data.toXMLStream());
		assertEquals("Trip", read.eFormName);
		assertEquals(1, read.eFormVer);
		assertEquals("r1", read.eFormDataID);
		assertEquals("Rome <&>", read.getEFormDataItem("city")[0].value);
		// days was never set and has no default, so it reads back as null.
		assertEquals(null, read.getEFormDataItem("days")[0].value);
		EFormDataAttachment ticket = (EFormDataAttachment) read.attachmentMap.get("ticket");
		assertEquals("c1", ticket.code);
		assertEquals(12, ticket.size);
		assertTrue(read.toString(), read.toString().indexOf("[ticket, t.pdf, 12, 0]") >= 0);
		assertTrue(read.toString().indexOf("[city, Rome <&>, 0]") >= 0);
	}
}
