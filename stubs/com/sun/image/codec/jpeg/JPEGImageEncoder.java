/*
 * Stand-in for the JDK's old com.sun.image.codec.jpeg.JPEGImageEncoder, gone since Java 7:
 * encodes the image as JPEG through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {
	private OutputStream os;

	JPEGImageEncoder(OutputStream os) {
		this.os = os;
	}

	public void encode(BufferedImage image) throws IOException {
		ImageIO.write(image, "jpeg", os);
	}
}
