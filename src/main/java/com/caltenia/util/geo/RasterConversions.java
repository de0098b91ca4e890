/*
 * Turns plain numeric matrices into single-band grayscale images, and wraps images as GeoTools
 * grid coverages that are either axis-aligned over an envelope or rotated by a compass heading.
 * Each toGrayscaleImage overload picks a ComponentColorModel whose data type matches the array's
 * element type. It then hands a matching PixelSetter to matrixToGrayscaleImage, which sizes the
 * raster from the setter and lets the setter fill the pixels. RotatedEnvelope carries the heading
 * that toTransformedCoverage folds into a grid-to-world affine transform.
 */
package com.caltenia.util.geo;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.operation.DefaultMathTransformFactory;
import org.geotools.referencing.operation.matrix.AffineTransform2D;
import org.opengis.geometry.Envelope;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public final class RasterConversions {

  /**
   * One gray color space is shared by the three overloads, so every image they build has a single
   * color component per pixel.
   */
  private static final ColorSpace GRAY_COLORSPACE = ColorSpace
      .getInstance(ColorSpace.CS_GRAY);

  private RasterConversions() {
  }

  /**
   * Georeferences the image by stretching it over the envelope's bounds; the trailing nulls pass
   * no band descriptions, sources or properties.
   */
  public static GridCoverage2D toCoverage(String name, RenderedImage image,
      Envelope envelope) {
    GridCoverageFactory coverageFactory = new GridCoverageFactory();
    return coverageFactory.create(name, image, envelope, null, null, null);
  }

  public static GridCoverage2D toTransformedCoverage(String name,
      RenderedImage image, RotatedEnvelope envelope) {
    GridCoverageFactory coverageFactory = new GridCoverageFactory();

    double headingRadians = Math.toRadians(envelope.getHeadingDegrees());
    double cs = Math.cos(headingRadians);
    double sn = Math.sin(headingRadians);
    // Ground units per pixel, treating the envelope's width and height as the unrotated extent of
    // the image.
    double scaleX = envelope.getWidth() / image.getWidth();
    double scaleY = envelope.getHeight() / image.getHeight();
    // Pixel (0,0) is anchored at (minX, maxY), the upper-left corner. Columns step by scaleX along
    // the heading and rows by scaleY against it; the y terms are negated so rows run downward. At
    // heading 0 this reduces to x = minX + col*scaleX and y = maxY - row*scaleY. For example, a
    // 100-unit-wide envelope over a 50-pixel image gives scaleX 2, so column 10 lands at minX +
    // 20.
    AffineTransform affTr = new AffineTransform(scaleX * cs, -scaleX * sn,
                                                -scaleY * sn, -scaleY * cs,
                                                envelope.getMinimum(0),
                                                envelope.getMaximum(1));
    DefaultMathTransformFactory transformFactory = new DefaultMathTransformFactory();
    try {
      MathTransform mt = transformFactory
          .createAffineTransform(new AffineTransform2D(affTr));
      // This overload takes the transform instead of the envelope, so the coverage's extent
      // follows from the rotated grid rather than from the envelope's axis-aligned bounds.
      return coverageFactory.create(name, image,
                                    envelope.getCoordinateReferenceSystem(), mt,
                                    null, null, null);
    } catch (FactoryException e) {
      // If the transform cannot be built, the stack trace is printed and execution falls through
      // to an unrotated coverage over the plain envelope. The caller gets no exception for the
      // dropped rotation.
      e.printStackTrace();
    }
    return coverageFactory.create(name, image, envelope, null, null, null);
  }

  /**
   * Values are indexed [x][y], so the outer array's length becomes the image width. Every inner
   * array must be at least values[0].length long. An empty outer array fails with
   * ArrayIndexOutOfBoundsException in the setter's constructor.
   */
  public static RenderedImage toGrayscaleImage(double values[][]) {
    ColorModel colorModel = new ComponentColorModel(GRAY_COLORSPACE, null,
        false, false, Transparency.OPAQUE, DataBuffer.TYPE_DOUBLE);
    PixelSetter setter = new DoublePixelSetter(values);
    return matrixToGrayscaleImage(setter, colorModel);
  }

  public static RenderedImage toGrayscaleImage(float values[][]) {
    ColorModel colorModel = new ComponentColorModel(GRAY_COLORSPACE, null,
        false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
    PixelSetter setter = new FloatPixelSetter(values);
    return matrixToGrayscaleImage(setter, colorModel);
  }

  public static RenderedImage toGrayscaleImage(int values[][]) {
    ColorModel colorModel = new ComponentColorModel(GRAY_COLORSPACE, null,
        false, false, Transparency.OPAQUE, DataBuffer.TYPE_INT);
    PixelSetter setter = new IntPixelSetter(values);
    return matrixToGrayscaleImage(setter, colorModel);
  }

  private static RenderedImage matrixToGrayscaleImage(PixelSetter setter,
      ColorModel colorModel) {
    // The raster comes from the color model so that its sample model matches the data type. The
    // image wraps this same raster, so pixels written afterwards show up in the returned image.
    WritableRaster raster = colorModel
        .createCompatibleWritableRaster(setter.getWidth(), setter.getHeight());
    BufferedImage image = new BufferedImage(colorModel, raster, false, null);
    setter.setPixels(raster);
    return image;
  }

  /**
   * Keeps matrixToGrayscaleImage independent of the primitive array type: each implementation
   * reports its own dimensions and writes its own samples.
   */
  private interface PixelSetter {

    public void setPixels(WritableRaster raster);

    public int getWidth();

    public int getHeight();
  }

  /**
   * Width and height are captured at construction, while elements are read only when setPixels
   * runs. Element changes made before then are therefore included.
   */
  private static class DoublePixelSetter implements PixelSetter {
    private final int width;
    private final int height;
    private final double values[][];

    DoublePixelSetter(double values[][]) {
      this.values = values;
      this.width = values.length;
      this.height = values[0].length;
    }

    @Override
    public void setPixels(WritableRaster raster) {
      raster.setPixels(0, 0, width, height, to1DArray());
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    /**
     * Flattens the [x][y] input into the row-major order that WritableRaster.setPixels expects, at
     * index y * width + x. For a 3x2 matrix, values[2][1] goes to 1*3+2 = 5, the last slot.
     */
    private double[] to1DArray() {
      double result[] = new double[width * height];
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          result[y * width + x] = values[x][y];
        }
      }
      return result;
    }
  }

  /**
   * Same layout and flattening as DoublePixelSetter, for float samples.
   */
  private static class FloatPixelSetter implements PixelSetter {
    private final int width;
    private final int height;
    private final float values[][];

    FloatPixelSetter(float values[][]) {
      this.values = values;
      this.width = values.length;
      this.height = values[0].length;
    }

    @Override
    public void setPixels(WritableRaster raster) {
      raster.setPixels(0, 0, width, height, to1DArray());
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    private float[] to1DArray() {
      float result[] = new float[width * height];
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          result[y * width + x] = values[x][y];
        }
      }
      return result;
    }
  }

  /**
   * Same layout and flattening as DoublePixelSetter, for int samples.
   */
  private static class IntPixelSetter implements PixelSetter {
    private final int width;
    private final int height;
    private final int values[][];

    IntPixelSetter(int values[][]) {
      this.values = values;
      this.width = values.length;
      this.height = values[0].length;
    }

    @Override
    public void setPixels(WritableRaster raster) {
      raster.setPixels(0, 0, width, height, to1DArray());
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    private int[] to1DArray() {
      int result[] = new int[width * height];
      for (int x = 0; x < width; x++) {
        for (int y = 0; y < height; y++) {
          result[y * width + x] = values[x][y];
        }
      }
      return result;
    }
  }

  /**
   * An axis-aligned envelope plus a heading in degrees. The bounds remain the ones passed to the
   * constructor, and the heading is applied by toTransformedCoverage.
   */
  public static class RotatedEnvelope extends ReferencedEnvelope {
    private static final long serialVersionUID = 1L;
    protected double headingDegrees;

    /**
     * Arguments follow ReferencedEnvelope's order: x1, x2 on the first axis, then y1, y2 on the
     * second.
     */
    public RotatedEnvelope(double x1, double x2, double y1, double y2,
        CoordinateReferenceSystem crs, double headingDegrees)
        throws MismatchedDimensionException {
      super(x1, x2, y1, y2, crs);

      this.headingDegrees = headingDegrees;
    }

    public double getHeadingDegrees() {
      return headingDegrees;
    }
  }
}
