/*
 * Tests the file-store template helper from EFormManager.getEFormHelper(), which unpacks a zipped
 * template into root/id/version. Registering a bare page builds eform_desc.xml and
 * eform_validate.xsd from it, while a zip that carries its own description keeps it with the ID
 * and version stamped in. The listing and removal calls read the same directory tree, so one
 * test's registrations set up the others' checks.
 */
package wfc.facility.eform4.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormDescAttachment;
import wfc.facility.eform4.eform.EFormDescItem;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;

/** Jobs 1 to 3: register, list and unregister templates in the file store. */
public class SampleEFormHelperTest extends EFormTestSupport {

	@Test
	public void registerGeneratesDescAndXsdFromThePage() throws Exception {
		// The leave zip holds a page and a file in a subfolder; both land under eform.leave/1,
		// next to the generated description and schema.
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.leave", 1, leaveZip());
		File dir = new File(root, "eform.leave/1");
		assertTrue(new File(dir, "sub/help.html").isFile());
		assertTrue(new File(dir, "eform_desc.xml").isFile());
		assertTrue(new File(dir, "eform_validate.xsd").isFile());
		EFormDesc desc = eForm.getEFormDesc();
		assertEquals("eform.leave", desc.eFormID);
		assertEquals(1, desc.eFormVer);
		assertEquals("Leave", desc.eFormName);
		assertEquals("leave.htm", desc.eFormHtmlFilename);
		// Item keys keep the page's order.
		assertEquals("[name, sex, dept, memo]", keys(desc));
		assertEquals("picture", ((EFormDescAttachment) desc.attachmentMap.get("photo")).type);
	}

	@Test
	public void registerKeepsTheZipsDescAndStampsIdAndVersion() throws Exception {
		// The trip zip's description is used as given, so its name Trip and its required flag on
		// title survive.
		EFormDesc desc = EFormManager.getEFormHelper().registerEForm("eform.trip", 2, tripZip()).getEFormDesc();
		assertEquals("eform.trip", desc.eFormID);
		assertEquals(2, desc.eFormVer);
		assertEquals("Trip", desc.eFormName);
		assertTrue(((EFormDescItem) desc.itemMap.get("title")).required);
	}

	@Test
	public void registerRefusesAnIdOutsideTheRootAndAZipWithoutPage() throws Exception {
		EFormHelper helper = EFormManager.getEFormHelper();
		// An ID that climbs out of the root is refused with null, and nothing is written beside
		// the root.
		assertNull(helper.registerEForm("../eform.out", 1, leaveZip()));
		assertFalse(new File(root.getParentFile(), "eform.out").exists());
		// A zip with no page, and an empty zip, are also refused with null.
		assertNull(helper.registerEForm("eform.empty", 1, zip(new String[] {"readme.txt", "no page"})));
		assertNull(helper.registerEForm("eform.empty", 2, zip(new String[0])));
	}

	@Test
	public void listsIdsAndVersionsInOrder() throws Exception {
		EFormHelper helper = EFormManager.getEFormHelper();
		helper.registerEForm("eform.b", 1, leaveZip());
		helper.registerEForm("eform.a", 2, leaveZip());
		helper.registerEForm("eform.a", 10, leaveZip());
		helper.registerEForm("eform.a", 9, leaveZip());
		// Folders that are not registered templates or versions, such as other and eform.a/old,
		// are left out of the listings.
		new File(root, "other").mkdirs();
		new File(root, "eform.a/old").mkdirs();
		assertArrayEquals(new String[] {"eform.a", "eform.b"}, helper.getAllEFormID());
		// Versions sort as numbers, so 10 comes after 9, not after 2.
		assertArrayEquals(new int[] {2, 9, 10}, helper.getEFormAllVersion("eform.a"));
		assertEquals(10, helper.getEFormLatestVersion("eform.a"));
		// An unknown ID has latest version 0, and ".." lists no versions.
		assertEquals(0, helper.getEFormLatestVersion("eform.none"));
		assertEquals(0, helper.getEFormAllVersion("..").length);
	}

	@Test
	public void unregisterRemovesTheVersionThenTheId() throws Exception {
		EFormHelper helper = EFormManager.getEFormHelper();
		helper.registerEForm("eform.a", 1, leaveZip());
		helper.registerEForm("eform.a", 2, leaveZip());
		assertTrue(helper.unregisterEForm("eform.a", 1));
		assertArrayEquals(new int[] {2}, helper.getEFormAllVersion("eform.a"));
		// Removing the last version also removes the ID's folder.
		assertTrue(helper.unregisterEForm("eform.a", 2));
		assertFalse(new File(root, "eform.a").exists());
		// Unregistering ".." returns false and leaves the root in place.
		assertFalse(helper.unregisterEForm("..", 1));
		assertTrue(root.exists());
	}

	/**
	 * Joins the item keys in map order as "[a, b]", reading them by index through getKey.
	 */
	private static String keys(EFormDesc desc) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < desc.itemMap.size(); i++) {
			sb.append(i == 0 ? "[" : ", ").append(desc.itemMap.getKey(i));
		}
		return sb.append("]").toString();
	}
}
