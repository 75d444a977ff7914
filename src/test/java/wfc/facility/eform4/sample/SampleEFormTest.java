/*
 * Tests EForm in the file store: the parsed description, blank records, saving and loading records
 * as XML under the version's data folder, schema validation and attachments. Each test registers a
 * template, takes a blank record from getEFormData(null), fills it with set, then saves and
 * reloads it. An attachment is stored only when its op is 2, and setEFormDataAttachment saves the
 * record too, so it gets an ID.
 */
package wfc.facility.eform4.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormManager;
import wfc.service.util.StreamHelper;

/** Jobs 4 to 7: describe, save, load, list, remove, validate and attach in the file store. */
public class SampleEFormTest extends EFormTestSupport {

	@Test
	public void describesItemsAndGivesTheDefaultRecord() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.trip", 1, tripZip());
		EFormDesc desc = eForm.getEFormDesc();
		assertEquals("p1", ((wfc.facility.eform4.eform.EFormDescPage) desc.pageList.get(0)).name);
		EFormDescItem title = (EFormDescItem) desc.itemMap.get("title");
		assertEquals("My trip", title.defaultValue);
		EFormDescItem note = (EFormDescItem) desc.itemMap.get("note");
		// note can be written only by boss and read by staff.
		assertEquals(Arrays.asList(new String[] {"boss"}), note.writeRoleList);
		assertEquals(Arrays.asList(new String[] {"staff"}), note.readRoleList);
		// maxoccurs "2" makes the blank record carry two note items.
		assertEquals("2", note.maxoccurs);
		EFormData data = eForm.getEFormData(null);
		assertEquals(2, data.getEFormDataItem("note").length);
		// days belongs to the stop group; title has no group.
		assertEquals("stop", data.getEFormDataItem("days")[0].groupName);
		assertNull(data.getEFormDataItem("title")[0].groupName);
		assertTrue(data.attachmentMap.containsKey("ticket"));
	}

	@Test
	public void savesListsLoadsAndRemovesRecords() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.leave", 1, leaveZip());
		EFormData first = eForm.getEFormData(null);
		set(first, "name", "Ann");
		set(first, "sex", "f");
		((EFormDataAttachment) first.attachmentMap.get("photo")).op = 2;
		// The photo's op is set to 2 first so that its byte is kept; the call returns the record's
		// new ID.
		String firstID = eForm.setEFormDataAttachment(first, "photo", new ByteArrayInputStream(new byte[] {1}), "me.jpg", 1);
		EFormData second = eForm.getEFormData(null);
		set(second, "name", "Bob");
		set(second, "dept", "b");
		String secondID = eForm.setEFormData(second);

		List ids = eForm.queryEFormData(null);
		assertEquals(2, ids.size());
		assertTrue(ids.contains(firstID) && ids.contains(secondID));
		EFormData loaded = eForm.getEFormData(firstID);
		assertEquals("Ann", loaded.getEFormDataItem("name")[0].value);
		assertEquals("f", loaded.getEFormDataItem("sex")[0].value);
		assertNull(loaded.getEFormDataItem("dept")[0].value);
		assertEquals("b", eForm.getEFormData(secondID).getEFormDataItem("dept")[0].value);

		// second is saved again under an ID that is the first 8 characters of firstID and then
		// removed; the count of 3 entries shows this removal deleted none of the first record's
		// files.
		second.eFormDataID = firstID.substring(0, 8);
		eForm.setEFormData(second);
		eForm.removeEFormData(second.eFormDataID);
		assertEquals(3, new File(root, "eform.leave/1/data").list().length);
		// removeEFormData returns the removed ID, and removing the first record also removes its
		// photo file, leaving only the second record's XML.
		assertEquals(firstID, eForm.removeEFormData(firstID));
		assertEquals(Arrays.asList(new String[] {secondID}), eForm.queryEFormData(null));
		assertArrayEquals(new String[] {secondID + ".xml"}, new File(root, "eform.leave/1/data").list());
	}

	@Test
	public void loadedRecordKeepsItsGroupNames() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.trip", 1, tripZip());
		String id = eForm.setEFormData(eForm.getEFormData(null));
		// A saved and reloaded record still knows that city is in the stop group.
		assertEquals("stop", eForm.getEFormData(id).getEFormDataItem("city")[0].groupName);
	}

	@Test
	public void validatesAgainstTheTemplatesXsd() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.leave", 1, leaveZip());
		EFormData data = eForm.getEFormData(null);
		set(data, "name", "Ann");
		set(data, "sex", "m");
		assertTrue(data.validate());
		((EFormDataAttachment) data.attachmentMap.get("photo")).op = 2;
		// The attachment is saved with op 2, so the reloaded record holds it and still validates.
		eForm.setEFormDataAttachment(data, "photo", new ByteArrayInputStream(new byte[] {1, 2}), "me.jpg", 2);
		assertTrue(eForm.getEFormData(data.eFormDataID).validate());

		set(data, "sex", "x");
		assertFalse(data.validate());
		set(data, "sex", "m");
		set(data, "name", "Annabel");
		assertFalse(data.validate());
	}

	@Test
	public void anEmptyRequiredItemDoesNotValidate() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.trip", 1, tripZip());
		EFormData data = eForm.getEFormData(null);
		// Dropping the second note item leaves one; the record still fails because the required
		// title is empty, and passes once title is set.
		data.itemList.remove(data.getEFormDataItem("note")[1]);
		assertFalse(data.validate());
		set(data, "title", "Rome");
		assertTrue(data.validate());
	}

	@Test
	public void storesReturnsAndClearsAWritableAttachment() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.leave", 1, leaveZip());
		EFormData data = eForm.getEFormData(null);
		EFormDataAttachment photo = (EFormDataAttachment) data.attachmentMap.get("photo");
		// With op 1 the upload is not stored, so nothing can be read back.
		photo.op = 1;
		eForm.setEFormDataAttachment(data, "photo", new ByteArrayInputStream(new byte[] {1}), "me.jpg", 1);
		assertNull(eForm.getEFormDataAttachment(data.eFormDataID, "photo"));

		photo.op = 2;
		// With op 2 the bytes are kept and the record records the file name and a size of 3.
		eForm.setEFormDataAttachment(data, "photo", new ByteArrayInputStream(new byte[] {7, 8, 9}), "me.jpg", 3);
		EFormDataAttachment saved = (EFormDataAttachment) eForm.getEFormData(data.eFormDataID).attachmentMap.get("photo");
		assertEquals("me.jpg", saved.filename);
		assertEquals(3, saved.size);
		assertArrayEquals(new byte[] {7, 8, 9}, StreamHelper.toByteArray(eForm.getEFormDataAttachment(data.eFormDataID, "photo")));

		// Removal clears the file name in the saved record and the stored bytes.
		eForm.removeEFormDataAttachment(data, "photo");
		assertNull(((EFormDataAttachment) eForm.getEFormData(data.eFormDataID).attachmentMap.get("photo")).filename);
		assertNull(eForm.getEFormDataAttachment(data.eFormDataID, "photo"));
	}
}
