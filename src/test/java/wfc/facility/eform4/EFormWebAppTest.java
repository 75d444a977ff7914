/*
 * Starts one Jetty server for the whole class over a copy of src/main/webapp in a temporary
 * folder. The E-Form root is set to that copy, so registered templates and stored attachments sit
 * inside the web application. Two templates are registered and given a PNG attachment each before
 * the server starts. The tests then call the download, picture and offline servlets over HTTP and
 * check headers, bodies and zip contents. Static fields carry the server address, the two data ids
 * and the PNG bytes from setup to the tests.
 */
package wfc.facility.eform4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataAttachment;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormManager;
import wfc.service.util.StreamHelper;

/** Jobs 16 to 18: the servlets of the web application, in Jetty with JSP, over HTTP. */
public class EFormWebAppTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Server server;
	private static String base;
	private static String leaveID;
	private static String tripID;
	private static byte[] png;
	/**
	 * Written as logo.gif into the leave template's folder; the offline test expects these exact
	 * bytes back.
	 */
	private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, (byte) 0xC3, 0x28, ';'};

	@BeforeClass
	public static void startServer() throws Exception {
		final Path webRoot = folder.newFolder("webapp").toPath();
		final Path source = Paths.get("src/main/webapp");
		// Files.walk lists each folder before its contents, so copying a folder first creates the
		// empty target folder that its files are then copied into.
		Files.walk(source).forEach(p -> {
			try {
				Files.copy(p, webRoot.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (java.io.IOException ex) {
				throw new RuntimeException(ex);
			}
		});
		// Set before registering, so both templates are stored under the web root.
		System.setProperty("eform4.path", webRoot.toString());

		// The leave page gets a link to detail.jsp, and detail.jsp links back to the page and to
		// itself as Detail.JSP. The offline test checks that both links end up pointing at .htm
		// pages.
		EForm leave = EFormManager.getEFormHelper().registerEForm("eform.leave", 1, EFormTestSupport.zip(new String[] {
				"leave.htm", EFormTestSupport.PAGE.replace("<form>", "请假 <a href=\"detail.jsp\">detail</a><form>"),
				"detail.jsp", "<%@ page pageEncoding=\"UTF-8\" %><html><body><%= \"served\" %> 请假 <a href=\"leave.htm\">back</a> <a href=\"Detail.JSP\">again</a></body></html>"}));
		// Relies on registration having created eform.leave/1 under the root, since Files.write
		// does not create parent folders.
		Files.write(webRoot.resolve("eform.leave/1/logo.gif"), GIF);
		// A new 40 by 20 RGB image is all black because its pixels start at zero.
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", baos);
		// png must be set before attach runs, because attach reads it.
		png = baos.toByteArray();
		leaveID = attach(leave, "photo", "my photo.png");
		tripID = attach(EFormManager.getEFormHelper().registerEForm("eform.trip", 1, EFormTestSupport.tripZip()), "ticket", "t.png");

		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = new Server(0);
		// Adds annotation scanning to the web app configurations so that servlets declared by
		// annotations are deployed.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		server.setHandler(new WebAppContext(webRoot.toString(), "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static String attach(EForm eForm, String name, String filename) {
		// Sets the attachment's op to 2 before storing the PNG, then returns the data id that the
		// tests put in eform_data_id.
		EFormData data = eForm.getEFormData(null);
		((EFormDataAttachment) data.attachmentMap.get(name)).op = 2;
		return eForm.setEFormDataAttachment(data, name, new ByteArrayInputStream(png), filename, png.length);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
		System.clearProperty("eform4.path");
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(base + path).openConnection();
	}

	@Test
	public void downloadsAnAttachmentUnderItsFileName() throws Exception {
		HttpURLConnection conn = get("/eform.download?eform_id=eform.leave&eform_ver=1&eform_data_id=" + leaveID + "&eform_attachment_name=photo");
		assertArrayEquals(png, StreamHelper.toByteArray(conn.getInputStream()));
		// The space in my photo.png comes back as + in the header's file name.
		assertEquals("attachment; filename=\"my+photo.png\"", conn.getHeaderField("Content-disposition"));
	}

	@Test
	public void anAttachmentWithoutReadGivesNothing() throws Exception {
		HttpURLConnection conn = get("/eform.download?eform_id=eform.trip&eform_ver=1&eform_data_id=" + tripID + "&eform_attachment_name=ticket");
		// The trip's ticket was stored with the same PNG, yet the body here must be empty.
		assertEquals(0, StreamHelper.toByteArray(conn.getInputStream()).length);
	}

	@Test
	public void picturesComeAsJpegInTheAskedBoxOrAtTheirOwnSize() throws Exception {
		String path = "/eform.picture?eform_id=eform.leave&eform_ver=1&eform_data_id=" + leaveID + "&eform_attachment_name=photo";
		BufferedImage boxed = ImageIO.read(get(path + "&eform_image_width=30&eform_image_height=30").getInputStream());
		assertEquals(30, boxed.getWidth());
		assertEquals(30, boxed.getHeight());
		// A white pixel near the bottom of the 30 by 30 result, taken from an all-black 40 by 20
		// source, shows the picture is padded to fill the box rather than stretched.
		assertEquals(0xFFFFFF, boxed.getRGB(15, 28) & 0xFFFFFF);
		InputStream is = get(path).getInputStream();
		byte[] jpeg = StreamHelper.toByteArray(is);
		// The first two bytes are the JPEG start-of-image marker, so the PNG was converted.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
		assertEquals(40, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
		// With only a width asked for, the picture keeps its own 40 pixel width.
		assertEquals(40, ImageIO.read(get(path + "&eform_image_width=30").getInputStream()).getWidth());
	}

	@Test
	public void offlinePackageHoldsClientFilesHtaAndTemplate() throws Exception {
		HttpURLConnection conn = get("/eform.offline?eform_id=eform.leave&eform_ver=1");
		// The package file name joins the id and version, so eform.leave and 1 give a name ending
		// in _eform.leave_1.zip.
		assertEquals("attachment; filename=\"WeForm_Offline_Tool_eform.leave_1.zip\"", conn.getHeaderField("Content-disposition"));
		ZipInputStream zis = new ZipInputStream(conn.getInputStream());
		HashMap entries = new HashMap();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			entries.put(entry.getName(), StreamHelper.toByteArray(zis));
		}
		// Every entry sits under the folder eform.leave_1. Template files keep their id/version
		// path, and the stored attachment appears as data/<data id>.photo.dat.
		assertArrayEquals(GIF, (byte[]) entries.get("eform.leave_1/eform.leave/1/logo.gif"));
		assertArrayEquals(png, (byte[]) entries.get("eform.leave_1/eform.leave/1/data/" + leaveID + ".photo.dat"));
		assertTrue(entries.keySet().toString(), entries.containsKey("eform.leave_1/eform_validate.js"));
		assertTrue(entries.containsKey("eform.leave_1/pkzipc.exe"));
		// The hta takes its title from the form page and frames the template's main page.
		String hta = new String((byte[]) entries.get("eform.leave_1/eform.hta"), "UTF-8");
		assertTrue(hta, hta.indexOf("<title>Leave</title>") >= 0);
		assertTrue(hta, hta.indexOf("<frame src=\"eform.leave/1/leave.htm\">") >= 0);
		String detail = new String((byte[]) entries.get("eform.leave_1/eform.leave/1/detail.htm"), "UTF-8");
		// The JSP was run by the server (served is its output) and saved as detail.htm, with the
		// Detail.JSP link rewritten to detail.htm.
		assertTrue(detail, detail.indexOf("served 请假 <a href=\"leave.htm\">back</a> <a href=\"detail.htm\">again</a>") >= 0);
		String leave = new String((byte[]) entries.get("eform.leave_1/eform.leave/1/leave.htm"), "UTF-8");
		assertTrue(leave, leave.indexOf("请假 <a href=\"detail.htm\">") >= 0);
	}

	@Test
	public void offlinePagesComeFromThisServerWhateverHostTheClientNamed() throws Exception {
		Socket socket = new Socket("localhost", new URL(base).getPort());
		// A raw HTTP/1.0 request with a foreign Host header; the package must still be built from
		// this server.
		socket.getOutputStream().write("GET /eform.offline?eform_id=eform.leave&eform_ver=1 HTTP/1.0\r\nHost: forms.example.invalid\r\n\r\n".getBytes("ISO-8859-1"));
		String response = new String(StreamHelper.toByteArray(socket.getInputStream()), "ISO-8859-1");
		socket.close();
		assertTrue(response.startsWith("HTTP/1.1 200"));
		assertTrue(response.indexOf("eform.leave_1/eform.hta") >= 0);
	}

	@Test
	public void simultaneousOfflinePackagesKeepTheirOwnForm() throws Exception {
		final byte[][] zips = new byte[2][];
		for (int round = 0; round < 5; round++) {
			// The trip package is fetched on a second thread while this thread fetches the leave
			// package, five rounds over, so the two builds overlap.
			Thread trip = new Thread(() -> {
				try {
					zips[1] = StreamHelper.toByteArray(get("/eform.offline?eform_id=eform.trip&eform_ver=1").getInputStream());
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			trip.start();
			zips[0] = StreamHelper.toByteArray(get("/eform.offline?eform_id=eform.leave&eform_ver=1").getInputStream());
			trip.join();
			// ISO-8859-1 maps each byte to one char, so entry names stored in the zip headers can
			// be found by indexOf; each package must contain its own form's page.
			assertTrue(new String(zips[0], "ISO-8859-1").indexOf("eform.leave_1/eform.leave/1/leave.htm") >= 0);
			assertTrue(new String(zips[1], "ISO-8859-1").indexOf("eform.trip_1/eform.trip/1/trip.htm") >= 0);
		}
	}

	@Test
	public void offlinePackageRefusesAnIdOutsideTheRoot() throws Exception {
		// An id that climbs out of the root with .. is refused with status 500.
		assertEquals(500, get("/eform.offline?eform_id=../x&eform_ver=1").getResponseCode());
	}
}
