/*
 * Stand-in for GeoTools' GeoTIFF format, which no registry serves: the JDK's TIFF writer writes
 * the image, tiled and compressed as asked, with the GeoTIFF tags that place it (model tie point
 * and pixel scale, or the model transformation where it is rotated) and the GeoKey directory of
 * its coordinate reference system.
 */
package org.geotools.gce.geotiff;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.opengis.coverage.grid.GridCoverageWriter;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValueGroup;

public class GeoTiffFormat extends AbstractGridFormat {

    private static final int USER_DEFINED = 32767;

    public ParameterValueGroup getWriteParameters() {
        ParameterValueGroup group = new ParameterValueGroup();
        group.parameter(GEOTOOLS_WRITE_PARAMS.getName().toString()).setValue(new GeoTiffWriteParams());
        return group;
    }

    /**
     * A writer to a File, a file: URL or an OutputStream.
     */
    public GridCoverageWriter getWriter(final Object destination) {
        return (coverage, parameters) -> {
            GeoTiffWriteParams wp = new GeoTiffWriteParams();
            // A null parameter array throws a NullPointerException at this loop, whereas GeoTools'
            // GeoTIFF writer skips the parameters when they are null and writes with its default
            // settings.
            for (GeneralParameterValue p : parameters) {
                if (p.getValue() instanceof GeoTiffWriteParams) {
                    wp = (GeoTiffWriteParams) p.getValue();
                }
            }
            Object out = destination;
            if (out instanceof URL) {
                try {
                    out = new File(((URL) out).toURI());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    throw new IOException("Not a file URL: " + out);
                }
            }
            if (out instanceof File) {
                ((File) out).delete();
            } else if (!(out instanceof OutputStream)) {
                throw new IOException("Cannot write to " + out);
            }
            write((GridCoverage2D) coverage, wp, out);
        };
    }

    private static void write(GridCoverage2D coverage, GeoTiffWriteParams wp, Object out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (wp.compressionMode == GeoTiffWriteParams.MODE_EXPLICIT) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(wp.compressionType);
            if (!param.isCompressionLossless()) {
                param.setCompressionQuality(wp.compressionQuality);
            }
        }
        if (wp.tilingMode == GeoTiffWriteParams.MODE_EXPLICIT) {
            param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            param.setTiling(wp.tileWidth, wp.tileHeight, 0, 0);
        }
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(coverage.image), param);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
        addGeoTags(dir, coverage);
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(coverage.image, null, dir.getAsMetadata()), param);
        } finally {
            writer.dispose();
        }
    }

    private static void addDoubles(TIFFDirectory dir, int number, double[] values) {
        TIFFTag tag = GeoTIFFTagSet.getInstance().getTag(number);
        dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_DOUBLE, values.length, values));
    }

    private static void addGeoTags(TIFFDirectory dir, GridCoverage2D coverage) {
        AffineTransform t = coverage.gridToCRS;
        if (t.getShearX() == 0 && t.getShearY() == 0) {
            addDoubles(dir, GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE, new double[] { t.getScaleX(), -t.getScaleY(), 0 });
            addDoubles(dir, GeoTIFFTagSet.TAG_MODEL_TIE_POINT, new double[] { 0, 0, 0, t.getTranslateX(), t.getTranslateY(), 0 });
        } else {
            addDoubles(dir, GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION, new double[] {
                t.getScaleX(), t.getShearX(), 0, t.getTranslateX(),
                t.getShearY(), t.getScaleY(), 0, t.getTranslateY(),
                0, 0, 0, 0,
                0, 0, 0, 1 });
        }
        GeoKeys keys = new GeoKeys();
        keys.add(1025, 1);                                        // GTRasterTypeGeoKey: pixel is area
        keys.ascii(1026, coverage.crs.getName());                 // GTCitationGeoKey
        if (coverage.crs instanceof DefaultGeographicCRS) {
            keys.add(1024, 2);                                    // GTModelTypeGeoKey: geographic
            geographic(keys, (DefaultGeographicCRS) coverage.crs);
        } else {
            DefaultProjectedCRS crs = (DefaultProjectedCRS) coverage.crs;
            keys.add(1024, 1);                                    // GTModelTypeGeoKey: projected
            if (crs.epsg != 0) {
                keys.add(3072, crs.epsg);                         // ProjectedCSTypeGeoKey
            } else {
                geographic(keys, crs.base);
                keys.add(3072, USER_DEFINED);
                keys.add(3074, USER_DEFINED);                     // ProjectionGeoKey
                // This picks one code for Stereographic, one for Azimuthal_Equidistant and one
                // fixed code for every other projection, and only the seven parameters listed
                // below are written; GeoTools' writer instead maps each projection and parameter
                // it supports to its own GeoTIFF code and key.
                keys.add(3075, "Stereographic".equalsIgnoreCase(crs.projection) ? 14
                        : "Azimuthal_Equidistant".equalsIgnoreCase(crs.projection) ? 12 : 7);   // ProjCoordTransGeoKey
                // The linear unit is always written as metre here, whatever unit the projected
                // system uses, whereas GeoTools writes the system's own unit.
                keys.add(3076, 9001);                             // ProjLinearUnitsGeoKey: metre
                int[][] params = { { 3080, 0 }, { 3081, 1 }, { 3082, 2 }, { 3083, 3 }, { 3088, 4 }, { 3089, 5 }, { 3092, 6 } };
                String[] names = { "central_meridian", "latitude_of_origin", "false_easting", "false_northing",
                    "longitude_of_center", "latitude_of_center", "scale_factor" };
                for (int[] p : params) {
                    Double v = crs.parameters.get(names[p[1]]);
                    if (v != null) {
                        keys.real(p[0], v);
                    }
                }
            }
        }
        keys.write(dir);
    }

    private static void geographic(GeoKeys keys, DefaultGeographicCRS crs) {
        if (crs.epsg != 0) {
            keys.add(2048, crs.epsg);                             // GeographicTypeGeoKey
        } else {
            keys.add(2048, USER_DEFINED);
            keys.add(2050, USER_DEFINED);                         // GeogGeodeticDatumGeoKey
            keys.add(2056, USER_DEFINED);                         // GeogEllipsoidGeoKey
            keys.real(2057, crs.semiMajor);                       // GeogSemiMajorAxisGeoKey
            keys.real(2059, crs.inverseFlattening);               // GeogInvFlatteningGeoKey
        }
    }

    /**
     * The GeoKey directory with its double and ASCII values, keys in ascending order.
     */
    private static class GeoKeys {
        private final Map<Integer, int[]> entries = new java.util.TreeMap<Integer, int[]>();
        private final List<Double> doubles = new ArrayList<Double>();
        private final StringBuilder ascii = new StringBuilder();

        void add(int key, int value) {
            entries.put(key, new int[] { 0, 1, value });
        }

        void real(int key, double value) {
            entries.put(key, new int[] { GeoTIFFTagSet.TAG_GEO_DOUBLE_PARAMS, 1, doubles.size() });
            doubles.add(value);
        }

        void ascii(int key, String value) {
            entries.put(key, new int[] { GeoTIFFTagSet.TAG_GEO_ASCII_PARAMS, value.length() + 1, ascii.length() });
            ascii.append(value).append('|');
        }

        void write(TIFFDirectory dir) {
            char[] directory = new char[4 + 4 * entries.size()];
            directory[0] = 1;
            directory[1] = 1;
            directory[3] = (char) entries.size();
            int i = 4;
            for (Map.Entry<Integer, int[]> e : entries.entrySet()) {
                directory[i++] = (char) e.getKey().intValue();
                for (int v : e.getValue()) {
                    directory[i++] = (char) v;
                }
            }
            GeoTIFFTagSet set = GeoTIFFTagSet.getInstance();
            dir.addTIFFField(new TIFFField(set.getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY), TIFFTag.TIFF_SHORT, directory.length, directory));
            if (!doubles.isEmpty()) {
                double[] d = new double[doubles.size()];
                for (int j = 0; j < d.length; j++) {
                    d[j] = doubles.get(j);
                }
                addDoubles(dir, GeoTIFFTagSet.TAG_GEO_DOUBLE_PARAMS, d);
            }
            dir.addTIFFField(new TIFFField(set.getTag(GeoTIFFTagSet.TAG_GEO_ASCII_PARAMS), TIFFTag.TIFF_ASCII, 1,
                    new String[] { ascii.toString() }));
        }
    }
}
