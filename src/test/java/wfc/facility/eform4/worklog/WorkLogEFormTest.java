/*
 * Tests the work log template, stored in a database through a helper chosen by system property,
 * and its macro filter. The description is given inline, so registration keeps it; the record has
 * user and desc plus a workitem group of five items, repeated once per row. The save test runs in
 * order: save, load, a failed save, a new save under a new ID, then removal. The macro test maps a
 * client address and host name to a user through system properties and clears them when done.
 */
package wfc.facility.eform4.worklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormManager;
import wfc.facility.eform4.filter.EFormMacroFilter;

/** Job 19: the work log in the database, and its macro filter. */
public class WorkLogEFormTest extends EFormTestSupport {
	/**
	 * The ID and version tags are empty; registration stamps them. workhour is a float, so its
	 * value must parse as a number when saved.
	 */
	static final String DESC = "<eform><header><eform_id/><eform_name>工作日志</eform_name><eform_ver/>"
			+ "<filename>worklog.htm</filename></header><item><user type=\"string\"/><desc type=\"string\"/>"
			+ "<workdate type=\"string\" groupname=\"workitem\"/><project type=\"string\" groupname=\"workitem\"/>"
			+ "<task type=\"string\" groupname=\"workitem\"/><workhour type=\"float\" groupname=\"workitem\"/>"
			+ "<memo type=\"string\" groupname=\"workitem\"/></item><attachment/></eform>";

	/**
	 * Joins every item's text with no separator, for comparing whole records.
	 */
	private static String values(EFormData data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.itemList.size(); i++) {
			sb.append(data.itemList.get(i));
		}
		return sb.toString();
	}

	@Test
	public void savesLoadsSavesAgainListsAndRemovesALog() throws Exception {
		// This property makes getEFormHelper return the work log helper, so register returns a
		// WorkLogEForm.
		System.setProperty("eform.helper.instance", "wfc.facility.eform4.worklog.WorkLogEFormHelper");
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.worklog", 1,
				zip(new String[] {"worklog.htm", "<html></html>", "eform_desc.xml", DESC}));
		assertTrue(eForm instanceof WorkLogEForm);
		EFormData data = eForm.getEFormData(null);
		set(data, "user", "Ann");
		set(data, "desc", "week 51");
		String[] row = {"workdate", "2026-01-05", "project", "eform4", "task", "build", "workhour", "8", "memo", "done"};
		for (int i = 0; i < row.length; i += 2) {
			set(data, row[i], row[i + 1]);
		}
		// The second row is added straight to itemList; each item needs groupName workitem to
		// count as part of the group.
		String[] second = {"workdate", "2026-12-17", "project", "eform4", "task", "test", "workhour", "4.5", "memo", "ok"};
		for (int i = 0; i < second.length; i += 2) {
			EFormDataItem item = new EFormDataItem(second[i], second[i + 1]);
			item.groupName = "workitem";
			data.itemList.add(item);
		}

		String id = eForm.setEFormData(data);
		assertTrue(eForm.queryEFormData(null).contains(id));
		EFormData loaded = eForm.getEFormData(id);
		// A loaded date comes back with no leading zeros in month and day, and each op is 0.
		assertEquals("[user, Ann, 0][desc, week 51, 0]"
				+ "[workdate(workitem), 2026-1-5, 0][project(workitem), eform4, 0][task(workitem), build, 0]"
				+ "[workhour(workitem), 8, 0][memo(workitem), done, 0]"
				+ "[workdate(workitem), 2026-12-17, 0][project(workitem), eform4, 0][task(workitem), test, 0]"
				+ "[workhour(workitem), 4.5, 0][memo(workitem), ok, 0]", values(loaded));

		set(loaded, "workhour", "eight");
		try {
			eForm.setEFormData(loaded);
			fail();
		} catch (NumberFormatException ex) {
			assertEquals(id, loaded.eFormDataID);
			assertEquals(values(eForm.getEFormData(id)).replace(", 8,", ", eight,"), values(loaded));
		}
		set(loaded, "workhour", "8");

		// Saving again stores the record under a new ID, and the old ID no longer shows in the
		// list.
		String newID = eForm.setEFormData(loaded);
		assertNotEquals(id, newID);
		assertFalse(eForm.queryEFormData(null).contains(id));
		assertEquals(values(loaded), values(eForm.getEFormData(newID)));

		assertEquals(newID, eForm.removeEFormData(newID));
		assertFalse(eForm.queryEFormData(null).contains(newID));
	}

	@Test
	public void macrosTakeTheUserByAddressThenByHostName() {
		System.setProperty("eform.macro.filter.instance", "wfc.facility.eform4.worklog.WorkLogEFormMacroFilter");
		// The user is looked up first by the request's address, then by its host name in lower
		// case, so WorkPC matches the workpc key.
		System.setProperty("eform.worklog.ip.127.0.0.1", "Ann");
		System.setProperty("eform.worklog.host.workpc", "Bob");
		try {
			HashMap answers = new HashMap();
			answers.put("getRemoteAddr", "127.0.0.1");
			answers.put("getRemoteHost", "WorkPC");
			EFormMacroFilter filter = EFormMacroFilter.getInstance(request(answers));
			EFormData data = new EFormData();
			data.itemList.add(new EFormDataItem("user", "~user~"));
			data.itemList.add(new EFormDataItem("desc", "~datetime~"));
			data.itemList.add(new EFormDataItem("memo", "~other~"));
			filter.filter(data);
			// ~datetime~ becomes today's date followed by the user in full-width brackets; an
			// unknown macro becomes null.
			assertEquals("[user, Ann, 0][desc, " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "（Ann）, 0][memo, <null>, 0]", values(data));

			// An address with no mapping falls back to the host name, so the new user item takes
			// the host's user.
			answers.put("getRemoteAddr", "127.0.0.2");
			data.itemList.add(new EFormDataItem("user", "~user~"));
			EFormMacroFilter.getInstance(request(answers)).filter(data);
			assertEquals("Bob", data.getEFormDataItem("user")[1].value);
		} finally {
			// The mapping properties are cleared even when an assertion fails.
			System.clearProperty("eform.worklog.ip.127.0.0.1");
			System.clearProperty("eform.worklog.host.workpc");
		}
	}
}
