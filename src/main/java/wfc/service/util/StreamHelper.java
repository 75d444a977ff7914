/*
 * Copies one stream into another in 8 KB chunks, or into a byte array. Neither method closes a
 * stream.
 */
package wfc.service.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wfc.service.log.Log;

/** 流操作. */
public class StreamHelper {
	/** 将输入流全部写入输出流，不关闭两者 */
	public static void toOutputStream(InputStream is, OutputStream os) {
		byte[] buffer = new byte[8192];
		try {
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
		} catch (IOException ex) {
			// Read or write failures are logged and swallowed, so the caller gets whatever was
			// copied before the failure and no exception.
			Log.error(ex);
		}
	}

	public static byte[] toByteArray(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		toOutputStream(is, baos);
		return baos.toByteArray();
	}
}
