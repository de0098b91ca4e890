/*
 * Stand-in for GeoTools, which no registry serves: only what util/geo calls. */
package org.geotools.gce.geotiff;

import javax.imageio.ImageWriteParam;

/**
 * Compression and tiling of a GeoTIFF.
 */
public class GeoTiffWriteParams {
    public static final int MODE_DISABLED = ImageWriteParam.MODE_DISABLED;
    public static final int MODE_EXPLICIT = ImageWriteParam.MODE_EXPLICIT;

    int compressionMode = MODE_DISABLED;
    String compressionType;
    float compressionQuality = 1f;
    int tilingMode = MODE_DISABLED;
    int tileWidth;
    int tileHeight;

    public void setCompressionMode(int mode) {
        compressionMode = mode;
    }

    /**
     * This stores any type in any mode, unlike ImageWriteParam, which throws unless the
     * compression mode is explicit.
     */
    public void setCompressionType(String type) {
        compressionType = type;
    }

    public void setCompressionQuality(float quality) {
        compressionQuality = quality;
    }

    public void setTilingMode(int mode) {
        tilingMode = mode;
    }

    public void setTiling(int width, int height) {
        tileWidth = width;
        tileHeight = height;
    }
}
