/*
 * Base for the E-Form tests. Before each test it points the eform4.path setting at a fresh
 * temporary root. After each test it clears that setting, the helper, role filter and macro filter
 * settings, and the helper held by EFormManager, so no test sees another's state. It also builds
 * in-memory template zips from a sample form page and a trip description, fakes servlet requests
 * with dynamic proxies, and sets data items by name.
 */
package wfc.facility.eform4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EFormManager;

/** Test base: an eform root in a temporary folder and the template zips the tests register. */
public abstract class EFormTestSupport {
	/**
	 * Sample form page with a text field limited to 5 characters, two radio values, a two-option
	 * select, a textarea, an image and a submit button. The description tests expect the first
	 * four to be kept and the submit to be left out.
	 */
	public static final String PAGE = "<html><head><title>Leave</title></head><body><form>"
			+ "<input type=\"text\" name=\"name\" maxlength=\"5\">"
			+ "<input type=\"radio\" name=\"sex\" value=\"m\"><input type=\"radio\" name=\"sex\" value=\"f\">"
			+ "<select name=\"dept\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
			+ "<textarea name=\"memo\"></textarea><img id=\"photo\" src=\"photo.jpg\">"
			+ "<input type=\"submit\" name=\"ok\"></form></body></html>";

	/**
	 * Trip description: a required title with a default, city and days sharing the group stop, a
	 * note with two initial and at most two occurrences plus role entries, and a file attachment
	 * named ticket. Its header names id x and version 9, yet EFormDataTest reads back version 1,
	 * the version the test registers it under.
	 */
	public static final String TRIP_DESC = "<eform><header><eform_id>x</eform_id><eform_name>Trip</eform_name>"
			+ "<eform_ver>9</eform_ver><filename>trip.htm</filename></header><page name=\"p1\" msgname=\"Page 1\"/><item>"
			+ "<title msgname=\"Title\" type=\"string\" required=\"yes\"><default>My trip</default></title>"
			+ "<city msgname=\"City\" type=\"string\" groupname=\"stop\"/>"
			+ "<days msgname=\"Days\" type=\"integer\" groupname=\"stop\"/>"
			+ "<note msgname=\"Note\" type=\"string\" initcount=\"2\" maxoccurs=\"2\">"
			+ "<role name=\"boss\" op=\"2\"/><role name=\"staff\" op=\"1\"/></note>"
			+ "</item><attachment><ticket msgname=\"Ticket\" type=\"file\"><role name=\"boss\" op=\"1\"/></ticket></attachment></eform>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File root;

	@Before
	public void setRoot() throws IOException {
		root = folder.newFolder("root");
		System.setProperty("eform4.path", root.getPath());
	}

	@After
	public void clearSettings() {
		System.clearProperty("eform4.path");
		System.clearProperty("eform.helper.instance");
		System.clearProperty("eform.role.filter.instance");
		System.clearProperty("eform.macro.filter.instance");
		// Without this reset, a helper set by one test would still be returned in the next.
		EFormManager.setEFormHelper(null);
	}

	/** A zip of name, content pairs. */
	public static InputStream zip(String[] entries) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		// entries alternates names and contents, so it must hold an even count; contents are
		// stored as UTF-8.
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes("UTF-8"));
			zos.closeEntry();
		}
		zos.close();
		return new ByteArrayInputStream(baos.toByteArray());
	}

	public static InputStream leaveZip() throws IOException {
		return zip(new String[] {"leave.htm", PAGE, "sub/help.html", "<html></html>"});
	}

	public static InputStream tripZip() throws IOException {
		return zip(new String[] {"trip.htm", "<html></html>", "eform_desc.xml", TRIP_DESC});
	}

	/**
	 * A web request that answers from the map: "role" for isUserInRole, "session:NAME" for the
	 * session's attributes, "METHOD" or "METHOD:ARG" for any other call.
	 */
	public static HttpServletRequest request(final Map answers) {
		// The session answers every call by the key session: plus its first argument, which serves
		// getAttribute(name).
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class[] {HttpSession.class}, (proxy, method, args) -> answers.get("session:" + args[0]));
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
					if (method.getName().equals("getSession")) {
						return session;
					}
					if (method.getName().equals("isUserInRole")) {
						return Boolean.valueOf(args[0].equals(answers.get("role")));
					}
					// Calls without arguments look up the method name; other calls look up the
					// name, a colon and the first argument, so getParameter("id") reads the key
					// getParameter:id. A missing key gives null.
					return answers.get(args == null ? method.getName() : method.getName() + ":" + args[0]);
				});
	}

	/** Sets the first item of that name. */
	public static void set(EFormData data, String name, String value) {
		EFormDataItem[] items = data.getEFormDataItem(name);
		// Only the first item of that name is changed.
		items[0].value = value;
	}
}
