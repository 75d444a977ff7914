/*
 * Tests the form filters on the trip template, each filter built from a fake web request whose
 * answers come from a map with keys such as session:name or getParameterValues:name. A record
 * flows from getEFormData(null) through the role filter, which sets each item's op, into the
 * request value, default value, macro and read-only filters. In the assertions op 2 marks a
 * writable item, 1 a readable one and 0 a hidden one. Some tests set a system property to pick the
 * role or macro filter class before getInstance is called.
 */
package wfc.facility.eform4.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import wfc.facility.eform4.EFormTestSupport;
import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormManager;
import wfc.facility.eform4.exception.EFormFilterNotFoundException;

/** Jobs 11 to 15: the filters, each given a web request. */
public class EFormFilterTest extends EFormTestSupport {

	/**
	 * Registers trip version 1 and returns its blank record, so every test starts from fresh data.
	 */
	private EFormData tripData() throws Exception {
		EForm eForm = EFormManager.getEFormHelper().registerEForm("eform.trip", 1, tripZip());
		return eForm.getEFormData(null);
	}

	/**
	 * Reads the op of the first item with this name, or of the attachment when there is no such
	 * item; a name that is neither fails with an exception.
	 */
	private static int op(EFormData data, String name) {
		EFormDataItem[] items = data.getEFormDataItem(name);
		return items.length > 0 ? items[0].op : ((EFormDataAttachment) data.attachmentMap.get(name)).op;
	}

	@Test
	public void roleFilterSetsOpsFromTheDescriptionsRoles() throws Exception {
		// With role staff the description's role lists give title op 2, note op 1 and ticket op 0.
		HashMap answers = new HashMap();
		answers.put("role", "staff");
		EFormData data = EFormRoleFilter.getInstance(request(answers)).filter(tripData());
		assertEquals(2, op(data, "title"));
		assertEquals(1, op(data, "note"));
		assertEquals(0, op(data, "ticket"));

		// The property is set before getInstance, so the sample role filter is chosen; it reads
		// the role from session:eform_role, and boss makes note writable and ticket readable.
		System.setProperty("eform.role.filter.instance", "wfc.facility.eform4.sample.SampleEFormRoleFilter");
		answers.put("session:eform_role", "boss");
		data = EFormRoleFilter.getInstance(request(answers)).filter(data);
		assertEquals(2, op(data, "note"));
		assertEquals(1, op(data, "ticket"));
	}

	@Test(expected = EFormFilterNotFoundException.class)
	public void aWrongRoleFilterClassIsRefused() {
		// A class name that cannot be loaded makes getInstance throw EFormFilterNotFoundException.
		System.setProperty("eform.role.filter.instance", "wfc.facility.eform4.NoSuchFilter");
		EFormRoleFilter.getInstance(request(new HashMap()));
	}

	@Test
	public void requestValuesFillWritableItemsAndRebuildGroupRows() throws Exception {
		// An empty request leaves no role, so note ends with op 0 and its "not mine" value below
		// is dropped.
		EFormData data = EFormRoleFilter.getInstance(request(new HashMap())).filter(tripData());
		HashMap answers = new HashMap();
		// title gets two values, so two title items result; city and days each get two values, so
		// two stop group rows are rebuilt, each pairing city[i] with days[i].
		answers.put("getParameterValues:title", new String[] {"Rome", "Extra"});
		answers.put("getParameterValues:city", new String[] {"Pisa", "Rome"});
		answers.put("getParameterValues:days", new String[] {"2", "3"});
		answers.put("getParameterValues:note", new String[] {"not mine"});
		data = new EFormDataRequestValueFilter(request(answers)).filter(data);
		assertNotNull(data.eFormDataID);
		// Each item prints as [name(group), value, op]; the filter also assigns the record an ID.
		assertEquals("[title, Rome, 2] [title, Extra, 2] [city(stop), Pisa, 2] [days(stop), 2, 2] "
				+ "[city(stop), Rome, 2] [days(stop), 3, 2] [note, <null>, 0] ", items(data));

		// Only one city arrives: the first row takes Siena, the second row's city becomes null,
		// and both days values stay as they were.
		answers = new HashMap();
		answers.put("getParameterValues:city", new String[] {"Siena"});
		data = new EFormDataRequestValueFilter(request(answers)).filter(data);
		assertEquals("[title, Rome, 2] [title, Extra, 2] [city(stop), Siena, 2] [days(stop), 2, 2] "
				+ "[city(stop), <null>, 2] [days(stop), 3, 2] [note, <null>, 0] ", items(data));
	}

	private static String items(EFormData data) {
		String values = "";
		for (int i = 0; i < data.itemList.size(); i++) {
			values += data.itemList.get(i) + " ";
		}
		return values;
	}

	/**
	 * A value wrapped in tildes names a macro; "Pisa~" has no opening tilde, so it is left as it
	 * is.
	 */
	@Test
	public void macrosTakeSessionOrSampleValues() throws Exception {
		EFormData data = tripData();
		set(data, "title", "~who~");
		set(data, "city", "Pisa~");
		HashMap answers = new HashMap();
		answers.put("session:who", "Ann");
		answers.put("session:eform_role", "dept_manager");
		EFormMacroFilter.getInstance(request(answers)).filter(data);
		assertEquals("Ann", data.getEFormDataItem("title")[0].value);
		assertEquals("Pisa~", data.getEFormDataItem("city")[0].value);

		// The sample macro filter maps ~username~ from the session role dept_manager to a fixed
		// string, ~date~ to today as yyyy-MM-dd, and an unknown macro to null.
		System.setProperty("eform.macro.filter.instance", "wfc.facility.eform4.sample.SampleEFormMacroFilter");
		set(data, "title", "~username~");
		set(data, "city", "~date~");
		set(data, "days", "~nothing~");
		EFormMacroFilter.getInstance(request(answers)).filter(data);
		assertEquals("部门经理", data.getEFormDataItem("title")[0].value);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), data.getEFormDataItem("city")[0].value);
		assertNull(data.getEFormDataItem("days")[0].value);
	}

	@Test(expected = EFormFilterNotFoundException.class)
	public void aWrongMacroFilterClassIsRefused() {
		System.setProperty("eform.macro.filter.instance", "wfc.facility.eform4.NoSuchFilter");
		EFormMacroFilter.getInstance(request(new HashMap()));
	}

	@Test
	public void defaultsFillOnlyEmptyWritableItems() throws Exception {
		EFormData data = tripData();
		// With op 1 the item is read only, so the default "My trip" is not applied; with op 2 the
		// empty item takes it.
		data.getEFormDataItem("title")[0].op = 1;
		new EFormDataDefaultValueFilter().filter(data);
		assertNull(data.getEFormDataItem("title")[0].value);
		data.getEFormDataItem("title")[0].op = 2;
		new EFormDataDefaultValueFilter().filter(data);
		assertEquals("My trip", data.getEFormDataItem("title")[0].value);
	}

	@Test
	public void readOnlyFilterSetsEveryOpToRead() throws Exception {
		// The role filter runs first so that ops differ (2, 0, 0); the read-only filter then sets
		// all three to 1.
		EFormData data = EFormRoleFilter.getInstance(request(new HashMap())).filter(tripData());
		new EFormReadOnlyFilter().filter(data);
		assertEquals(1, op(data, "title"));
		assertEquals(1, op(data, "note"));
		assertEquals(1, op(data, "ticket"));
	}
}
