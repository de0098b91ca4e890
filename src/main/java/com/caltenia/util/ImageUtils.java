/*
 * Reads and writes images through ImageIO, except that PNG output goes through a single Batik
 * PNGImageWriter created lazily and shared by all callers. Every PNG write and every read runs
 * while holding ZlibUtils.deflaterLock, so these operations are serialized against one another and
 * against any other code that takes that lock. deepCopy builds a separate image with copied pixel
 * data.
 */
package com.caltenia.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.batik.ext.awt.image.codec.png.PNGImageWriter;

/**
 * Image read/write helpers; PNG writing and image reading are serialized
 * on the shared deflater lock.
 */
public final class ImageUtils {
	private ImageUtils() {
	}
	
	private static PNGImageWriter pngWriter = null;
	public static void init() {
	}
	/**
	 * Synchronized so that concurrent first calls create only one writer.
	 */
	private static synchronized PNGImageWriter getPNGWriter() {
		if(pngWriter == null)
			pngWriter = new PNGImageWriter();
		return pngWriter;
	}
	public static void writePNGImage(RenderedImage img, OutputStream output) throws IOException {
		PNGImageWriter writer = getPNGWriter();
		synchronized (ZlibUtils.deflaterLock) {
			writer.writeImage(img, output);
		}
	}
	/**
	 * The stream opened here is closed in the finally block even when writing throws. Other
	 * formats return ImageIO's result, which is false when it has no writer for the format.
	 */
	public static boolean write(RenderedImage image, String format, File output) throws IOException {
		if ("png".equalsIgnoreCase(format)) {
			OutputStream outputStream = new FileOutputStream(output);
			try {
				writePNGImage(image, outputStream);
			} finally {
				outputStream.close();
				outputStream = null;
			}
			return true;
		} else {
			return ImageIO.write(image, format, output);
		}
	}
	/**
	 * The caller keeps ownership of output; it is not closed here.
	 */
	public static boolean write(RenderedImage image, String format, OutputStream output) throws IOException {
		if ("png".equalsIgnoreCase(format)) {
			writePNGImage(image, output);
			return true;
		} else {
			return ImageIO.write(image, format, output);
		}
	}
	public static BufferedImage read(File file) throws IOException {
		BufferedImage image;
		synchronized (ZlibUtils.deflaterLock) {
			image = ImageIO.read(file);
		}
		return image;
	}
	public static BufferedImage read(InputStream in) throws IOException {
		BufferedImage image;
		synchronized (ZlibUtils.deflaterLock) {
			image = ImageIO.read(in);
		}
		return image;
	}
	
	public static BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		// copyData(null) allocates a new raster holding a copy of the pixels. The color model and
		// alpha-premultiplied flag are carried over, and no properties are copied.
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
}
