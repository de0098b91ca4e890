/*
 * Checks the GeoTIFF writers in Image and the grayscale conversions in RasterConversions. Each
 * test draws a small image with image(), writes it to a temporary folder, and reopens it with
 * read(). read() checks size, 256-pixel tiles, a red top-left pixel and LZW compression, then
 * returns the TIFF directory. corners() and geoKey() pull the georeferencing out of that directory
 * so the tests can compare it with the bounds they passed in.
 */
package com.caltenia.util.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoTiffTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage image(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			// Row x * h / w walks the diagonal; at x = 0 it is row 0, which gives the red pixel
			// that read() looks for at (0, 0).
			img.setRGB(x, x * h / w, 0xff0000);
		}
		return img;
	}

	/** The directory of the file, which must be a tiled TIFF of the size w x h. */
	private static TIFFDirectory read(File f, int w, int h) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			assertEquals(w, reader.getWidth(0));
			assertEquals(h, reader.getHeight(0));
			assertTrue(reader.isImageTiled(0));
			assertEquals(256, reader.getTileWidth(0));
			// The mask drops the alpha byte that getRGB puts in the top 8 bits.
			assertEquals(0xff0000, reader.read(0).getRGB(0, 0) & 0xffffff);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			// LZW is required even for the file written with a null compression argument.
			assertEquals(BaselineTIFFTagSet.COMPRESSION_LZW, dir.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
			return dir;
		}
	}

	/** minX, minY, maxX, maxY from the pixel scale and tie point. */
	private static double[] corners(TIFFDirectory dir, int w, int h) {
		double[] scale = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE).getAsDoubles();
		double[] tie = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT).getAsDoubles();
		// Tie point elements 3 and 4 are the model x and y of the raster's top-left corner; y
		// falls downward, so minY = tieY - h * scaleY. For example, 200 rows from 44 down to 40
		// give a scale of 0.02.
		return new double[] { tie[3], tie[4] - h * scale[1], tie[3] + w * scale[0], tie[4] };
	}

	/** The value of a GeoKey stored in the directory itself. */
	private static int geoKey(TIFFDirectory dir, int key) {
		// The GeoKey directory is a 4-short header followed by entries of 4 shorts (key, location,
		// count, value), which is why the scan starts at 4. Only keys stored inline have their
		// value in the fourth short; -1 means the key is absent.
		char[] keys = dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY).getAsChars();
		for (int i = 4; i < keys.length; i += 4) {
			if (keys[i] == key) {
				return keys[i + 3];
			}
		}
		return -1;
	}

	@Test
	public void latLonAndMercatorGeoTiffs() throws Exception {
		File f = tmp.newFile("latlon.tif");
		Image.saveAsGeoTiffLatLon(image(300, 200), f.getPath(), null, 10, 40, 16, 44);
		TIFFDirectory dir = read(f, 300, 200);
		double[] c = corners(dir, 300, 200);
		assertEquals(10, c[0], 1e-9);
		assertEquals(40, c[1], 1e-9);
		assertEquals(16, c[2], 1e-9);
		assertEquals(44, c[3], 1e-9);
		assertEquals(2, geoKey(dir, 1024));
		assertEquals(4326, geoKey(dir, 2048));

		f = tmp.newFile("mercator.tif");
		Image.saveAsGeoTiffMercator(image(300, 300), f.getPath(), "LZW", 0, 0, 180, 60);
		dir = read(f, 300, 300);
		c = corners(dir, 300, 300);
		assertEquals(0, c[0], 1e-6);
		assertEquals(0, c[1], 1e-6);
		// 6378137 * pi, the x of longitude 180 under the same radius used for y below.
		assertEquals(20037508.342789244, c[2], 1e-6);
		// Spherical Mercator northing: y = R ln tan(pi/4 + lat/2) at 60 degrees.
		assertEquals(6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(60) / 2)), c[3], 1e-6);
		assertEquals(3857, geoKey(dir, 3072));

		f = tmp.newFile("pacific.tif");
		Image.saveAsGeoTiffMercatorPacific(image(100, 100), f.getPath(), "LZW", 150, 0, 151, 1);
		c = corners(read(f, 100, 100), 100, 100);
		assertEquals(0, c[0], 1e-6);
		// minX of 0 at longitude 150 places the origin of x there, so one degree east gives R * pi
		// / 180.
		assertEquals(6378137 * Math.toRadians(1), c[2], 1e-6);
		assertEquals(110579.96, c[3], 0.01);   // WGS 84 ellipsoid: a little less than on the sphere
	}

	@Test
	public void stereographicAeqdAndRotatedGeoTiffs() throws Exception {
		File f = tmp.newFile("stereo.tif");
		Image.saveAsGeoTiffStereographic(image(200, 100), f.getPath(), "LZW", -1000, -500, 1000, 500, 90, 15);
		TIFFDirectory dir = read(f, 200, 100);
		double[] c = corners(dir, 200, 100);
		assertEquals(-1000, c[0], 1e-9);
		assertEquals(500, c[3], 1e-9);
		assertEquals(32767, geoKey(dir, 3072));
		assertEquals(14, geoKey(dir, 3075));
		assertEquals(4326, geoKey(dir, 2048));
		double[] params = dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_DOUBLE_PARAMS).getAsDoubles();
		assertEquals(15, params[0], 0);   // central meridian (key 3080) comes first
		assertEquals(90, params[1], 0);   // latitude of origin (key 3081)

		f = tmp.newFile("aeqd.tif");
		Image.saveAsGeoTiffAeqd(image(256, 256), f.getPath(), "LZW", 50, 14.25, 250000);
		dir = read(f, 256, 256);
		c = corners(dir, 256, 256);
		// Corners at plus and minus 250000 show that the last argument is the half-width of a
		// square centred on the given point.
		assertEquals(-250000, c[0], 1e-9);
		assertEquals(250000, c[2], 1e-9);
		assertEquals(12, geoKey(dir, 3075));
		assertEquals(32767, geoKey(dir, 2048));
		assertTrue(java.util.Arrays.stream(dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_DOUBLE_PARAMS).getAsDoubles()).anyMatch(v -> v == 6370841.391468334));

		f = tmp.newFile("rotated.tif");
		Image.saveAsGeoTiffTransformedMercator(image(100, 100), f.getPath(), "LZW", 0, 0, 1, 1, 90);
		dir = read(f, 100, 100);
		// The rotated file carries a model transformation instead of a pixel scale.
		assertNull(dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE));
		double[] m = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION).getAsDoubles();
		// A 4 x 4 matrix in row-major order.
		assertEquals(16, m.length);
		assertEquals(0, m[0], 1e-6);    // turned by 90 degrees: no scale along the axes
		assertTrue(m[1] != 0);
	}

	@Test
	public void grayscaleImageOfAMatrix() {
		// The first index becomes x and the second y: 2 rows of 3 give width 2 and height 3.
		// Sample (1, 0) reads values[1][0] = 4, and (0, 2) reads values[0][2] = 3.
		RenderedImage img = RasterConversions.toGrayscaleImage(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } });
		assertEquals(2, img.getWidth());
		assertEquals(3, img.getHeight());
		Raster r = img.getData();
		assertEquals(4, r.getSampleDouble(1, 0, 0), 0);
		assertEquals(3, r.getSampleDouble(0, 2, 0), 0);
		assertNotNull(RasterConversions.toGrayscaleImage(new int[][] { { 7 } }));
		assertEquals(7f, RasterConversions.toGrayscaleImage(new float[][] { { 7f } }).getData().getSampleFloat(0, 0, 0), 0);
	}
}
