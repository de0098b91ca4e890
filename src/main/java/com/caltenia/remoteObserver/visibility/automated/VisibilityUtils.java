package com.caltenia.remoteObserver.visibility.automated;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class VisibilityUtils {

	/**
	 * Returns the w x h part of img at (x, y), or an empty Mat when that part does not lie wholly
	 * inside the image.
	 */
	public static Mat cutImage(Mat img, int x, int y, int w, int h) {
		// A cut that does not fit gives an empty Mat, not an exception. A submat shares its pixels
		// with img.
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > img.cols() || y + h > img.rows())
			return new Mat();
		return img.submat(new Rect(x, y, w, h));
	}

	/**
	 * Copies an 8-bit gray or BGR Mat into a BufferedImage of the same layout.
	 */
	public static BufferedImage toBufferedImage(Mat m) {
		// Any channel count but 1 is taken as 3-channel BGR.
		int type = m.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
		BufferedImage image = new BufferedImage(m.cols(), m.rows(), type);
		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// Copies cols x rows x channels bytes: a 640 x 480 BGR image gives 921600.
		m.get(0, 0, data);
		return image;
	}
}
