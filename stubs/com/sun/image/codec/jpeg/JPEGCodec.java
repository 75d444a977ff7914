/*
 * Stand-in for the JDK's old com.sun.image.codec.jpeg.JPEGCodec, gone since Java 7:
 * only the member eform4 calls, handing the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream os) {
		return new JPEGImageEncoder(os);
	}
}
