/*
 * Writes a zip through an instance: construct it over an output stream, call addFile once per
 * entry, then call zip(). Extracts a zip into a folder through the static unzip. zip() finishes
 * the archive but leaves the underlying stream open for the caller to close.
 */
package wfc.service.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import wfc.service.log.Log;

/** ZIP 压缩与解压. */
public class ZipHelper {
	private ZipOutputStream zos;

	public ZipHelper(OutputStream os) {
		zos = new ZipOutputStream(os);
	}

	/** 加入一个文件，立即读完并关闭输入流 */
	public void addFile(String name, InputStream is) throws IOException {
		// Zip entry names use '/', so the Windows path a\b.txt is stored as a/b.txt.
		zos.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
		StreamHelper.toOutputStream(is, zos);
		is.close();
		zos.closeEntry();
	}

	/** 结束压缩 */
	public void zip() throws IOException {
		zos.finish();
		zos.flush();
	}

	/** 解压到 path 目录，失败时返回 false */
	public static boolean unzip(InputStream is, String path) {
		try {
			ZipInputStream zis = new ZipInputStream(is);
			new File(path).mkdirs();
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are joined to path as they stand. Nested folders come from mkdirs or
				// from createFile's parent creation, so archives without folder entries still
				// extract.
				String filePath = new StringBuffer(path).append(File.separator).append(entry.getName()).toString();
				if (entry.isDirectory()) {
					new File(filePath).mkdirs();
				} else {
					OutputStream os = FileHelper.createFile(filePath);
					// Copies until the current entry ends. Errors inside this copy are logged by
					// StreamHelper and do not make unzip return false.
					StreamHelper.toOutputStream(zis, os);
					os.close();
				}
			}
			return true;
		} catch (IOException ex) {
			Log.error(ex);
			return false;
		}
	}
}
